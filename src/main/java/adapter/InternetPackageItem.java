package adapter;

/**
 * One row of the internet package dialog: the package's texts and the visibility of its "other"
 * line.
 */
public class InternetPackageItem {
    public String duration;
    public String price;
    public String dayVolume;
    public String nightVolume;
    public String ussdCode;
    public String packageId;
    public String otherValue;
    public int visibility;
}
