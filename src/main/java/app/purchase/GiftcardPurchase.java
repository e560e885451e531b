/*
 * Plain row holder with public fields only: id is an int, and every other value, amount and count
 * included, is kept as a String.
 */
package app.purchase;

/**
 * One row of the GiftCard table (GiftCardDaoImpl).
 */
public class GiftcardPurchase {
    public int id;
    public String status;
    public String refId;
    public String name;
    public String type;
    public String amount;
    public String pinCode;
    public String serial;
    public String count;
    public String dateTime;
    public String purchaseType;
}
