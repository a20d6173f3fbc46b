/*
 * Part of the stand-in for the app's backend (see StandInServer): activities, sign-ups and activity orders.
 */
package server;

import java.util.Map;

class Events {

    static void routes(Map<String, StandInServer.Handler> routes) {
    }
}
