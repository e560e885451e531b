package app.purchase;

/**
 * One row of the pin table (PinDaoImpl).
 */
public class PinPurchase {
    public int id;
    public String status;
    public String refId;
    public String pin;
    public String serial;
    public String count;
    public String amount;
    public String operator;
    public String date;
    public String purchaseType;
}
