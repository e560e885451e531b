/*
 * Declares listing, batch insertion and id-based deletion of internet package purchases.
 */
package app.purchase;

import java.util.List;

public interface InternetPackageDao {
    List<InternetPackagePurchase> getAll();

    void insertAll(InternetPackagePurchase... item);

    void deleteById(int id);

}
