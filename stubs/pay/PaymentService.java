package pay;

/**
 * Stand-in for the outside payment provider's SDK (a billing service). It is not the real
 * provider: it takes no money and talks to no server. It answers "unpaid" to every payment,
 * unless a test has called {@link #setPaidForTests(boolean)}. Production code never calls that
 * setter.
 */
public class PaymentService {

    private static boolean paid = false;

    /**
     * Asks the provider to pay one order. Returns true when the order is paid.
     */
    public static boolean pay(String orderId, String orderName, String amount) {
        return paid;
    }

    /**
     * For tests only: makes every later payment answer paid (true) or unpaid (false).
     */
    public static void setPaidForTests(boolean paidForTests) {
        paid = paidForTests;
    }
}
