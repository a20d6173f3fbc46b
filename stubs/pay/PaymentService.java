package pay;

/**
 * Stand-in for the outside payment provider's SDK (a billing service). It is not the real
 * provider: it takes no money and talks to no server. It answers "unpaid" to every payment,
 * unless a test, from its own code, has set it to paid.
 */
public class PaymentService {

    private static boolean paid = false;

    /**
     * Asks the provider to pay one order. Returns true when the order is paid.
     */
    public static boolean pay(String orderId, String orderName, String amount) {
        return paid;
    }
}
