/*
 * Part of the stand-in for the app's backend (see StandInServer): driving restriction, insurance quotes, car brands and reviews.
 */
package server;

import java.util.Map;

class Tools {

    static void routes(Map<String, StandInServer.Handler> routes) {
    }
}
