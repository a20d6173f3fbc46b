/*
 * Part of the stand-in for the app's backend (see StandInServer): special offers and the server's web pages.
 */
package server;

import java.util.Map;

class Offers {

    static void routes(Map<String, StandInServer.Handler> routes) {
    }
}
