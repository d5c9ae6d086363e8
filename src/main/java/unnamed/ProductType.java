package unnamed;

/**
 * The two kinds of store product: a one-time purchase (INAPP) and a subscription (SUBS).
 */
public enum ProductType {
    INAPP,
    SUBS
}
