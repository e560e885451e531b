package app.purchase;

import java.util.List;

/**
 * Stores PinPurchase rows, listed highest id first and deleted by id.
 */
public interface PinDao {
    List<PinPurchase> getAll();

    void insertAll(PinPurchase... item);

    void deleteById(int id);

}
