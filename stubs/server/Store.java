/*
 * Part of the stand-in for the app's backend (see StandInServer): the points store, goods, goods orders, scores and shipping addresses.
 */
package server;

import java.util.Map;

class Store {

    static void routes(Map<String, StandInServer.Handler> routes) {
    }
}
