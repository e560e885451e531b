/*
 * Declares listing, batch insertion and id-based deletion of gift card purchases.
 */
package app.purchase;

import java.util.List;

public interface GiftCardDao {
    List<GiftcardPurchase> getAll();

    void insertAll(GiftcardPurchase... item);

    void deleteById(int id);

}
