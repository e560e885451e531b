package com.brineno.app.charge.roomHelper;

import androidx.room.RoomDatabase;

import app.purchase.AntivirusDao;
import app.purchase.BillDao;
import app.purchase.GiftCardDao;
import app.purchase.InternetPackageDao;
import app.purchase.NewsDao;
import app.purchase.PinDao;
import app.purchase.TopupDao;

/**
 * The Room database "databases" of stored purchases and news. Room.databaseBuilder finds its
 * hand-written implementation ChrDatabase_Impl by name.
 */
public abstract class ChrDatabase extends RoomDatabase {

    public abstract AntivirusDao antivirusDao();

    public abstract BillDao billDao();

    public abstract GiftCardDao giftcardDao();

    public abstract InternetPackageDao internetPackageDao();

    public abstract PinDao pinDao();

    public abstract TopupDao topupDao();

    public abstract NewsDao newsDao();
}
