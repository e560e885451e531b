package app.purchase;

import java.util.List;

/**
 * Stores TopupPurchase rows, listed highest id first and deleted by id.
 */
public interface TopupDao {
    List<TopupPurchase> getAll();

    void insertAll(TopupPurchase... item);

    void deleteById(int id);

}
