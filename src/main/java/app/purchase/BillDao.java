/*
 * Declares listing, batch insertion and id-based deletion of bill purchases.
 */
package app.purchase;

import java.util.List;

public interface BillDao {
    List<BillPurchase> getAll();

    void insertAll(BillPurchase... item);

    void deleteById(int id);

}
