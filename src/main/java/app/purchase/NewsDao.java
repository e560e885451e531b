/*
 * Declares listing, pending lookup, batch insertion and ref-id deletion of news records.
 */
package app.purchase;

import java.util.List;

public interface NewsDao {
    List<NewsRecord> getAll();
    List<NewsRecord> getPending();

    void insertAll(NewsRecord... newsItems);

    void deleteByRefId(String refId);

}
