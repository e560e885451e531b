package app.purchase;

/**
 * One row of the news table (NewsDaoImpl); isRead is "0" or "1".
 */
public class NewsRecord {
    public int id;
    public String refId;
    public String title;
    public String content;
    public String date;
    public String isRead;
}
