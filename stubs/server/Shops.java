/*
 * Part of the stand-in for the app's backend (see StandInServer): partner shops, their services, purchases, service orders, road rescue and the user's coupons.
 */
package server;

import java.util.Map;

class Shops {

    static void routes(Map<String, StandInServer.Handler> routes) {
    }
}
