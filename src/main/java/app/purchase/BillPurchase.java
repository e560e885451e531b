package app.purchase;

/**
 * One row of the Bill table (BillDaoImpl).
 */
public class BillPurchase {
    public int id;
    public String status;
    public String refId;
    public String type;
    public String amount;
    public String billId;
    public String paymentId;
    public String dateTime;
    public String purchaseType;
}
