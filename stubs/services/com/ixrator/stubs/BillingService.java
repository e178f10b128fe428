/*
 * Stand-in for the store's billing service, which can't be had here. It answers unpaid: the game
 * is not paid and a purchase is not made. Only a test's own call to setPaid changes that.
 */
package com.ixrator.stubs;

public final class BillingService {
    private static volatile boolean paid;

    public static boolean isPaid(String productId) {
        return paid;
    }

    /**
     * Tries to buy productId and returns the store's answer.
     */
    public static String purchase(String productId) {
        return "Purchase of " + productId + " not made: the store's billing service is not available.";
    }

    /**
     * For tests only.
     */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
