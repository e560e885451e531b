package app.purchase;

/**
 * One row of the topup table (TopupDaoImpl).
 */
public class TopupPurchase {
    public int id;
    public String status;
    public String refId;
    public String cellphone;
    public String amount;
    public String operator;
    public String date;
    public String purchaseType;
}
