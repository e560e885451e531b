package app.purchase;

/**
 * One row of the InternetPackage table (InternetPackageDaoImpl).
 */
public class InternetPackagePurchase {
    public int id;
    public String status;
    public String refId;
    public String packageType;
    public String packageId;
    public String amount;
    public String cellphone;
    public String dateTime;
    public String purchaseType;
}
