/*
 * Declares listing, batch insertion and id-based deletion of antivirus purchases.
 */
package app.purchase;

import java.util.List;

public interface AntivirusDao {
    List<AntivirusPurchase> getAll();

    void insertAll(AntivirusPurchase... item);

    void deleteById(int id);

}
