/*
 * Opens the app's local SQLite database through OrmLite, creates or rebuilds the model tables, and
 * hands out one cached RuntimeExceptionDao per model class. Each DAO getter builds its DAO on
 * first use and keeps it in a field, and close() clears those fields so later getter calls build
 * fresh DAOs. Every lookup and save helper below goes through those getters. Helpers that wrap
 * their work in try blocks report failure as -1, null or an empty list instead of throwing, while
 * the plain id lookups let the DAO's runtime exceptions through. Order ids come from a raw insert
 * into an orders table, outside the ORM.
 */
package ro.ixnenia.wuxing.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.util.ArrayList;
import java.util.List;

import ro.ixnenia.wuxing.R;
import ro.ixnenia.wuxing.models.AddressModel;
import ro.ixnenia.wuxing.models.Cart;
import ro.ixnenia.wuxing.models.CartItem;
import ro.ixnenia.wuxing.models.CategoryModel;
import ro.ixnenia.wuxing.models.CuisineModel;
import ro.ixnenia.wuxing.models.CurrencyModel;
import ro.ixnenia.wuxing.models.ProductModel;
import ro.ixnenia.wuxing.models.ProductOption;
import ro.ixnenia.wuxing.models.ProductOptionGroup;
import ro.ixnenia.wuxing.models.RestaurantModel;
import ro.ixnenia.wuxing.models.SystemData;
import ro.ixnenia.wuxing.models.UsersModel;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    /**
     * File name of the SQLite database inside the app's private storage, passed to the open helper
     * together with the schema version below.
     */
    private static final String DB_NAME = "WuXing.db3";
    /**
     * Raising this value makes the open helper call onUpgrade on existing installs, which drops
     * and recreates every table and loses all stored rows.
     */
    private static final int DB_VERSION = 1;


    /**
     * One lazily built DAO per model class, each cached by its getter and reset to null in
     * close().
     */
    private RuntimeExceptionDao<AddressModel, Integer> aAddressRuntimeDao = null;
    private RuntimeExceptionDao<CategoryModel, Integer> aCategoryRuntimeDao = null;
    private RuntimeExceptionDao<CuisineModel, Integer> aCuisineRuntimeDao = null;
    private RuntimeExceptionDao<CurrencyModel, Integer> aCurrencyRuntimeDao = null;
    private RuntimeExceptionDao<RestaurantModel, Integer> aResturantRuntimeDao = null;
    private RuntimeExceptionDao<ProductModel, Integer> aProductRuntimeDao = null;
    private RuntimeExceptionDao<ProductOption, Integer> aProductOptionRuntimeDao = null;
    private RuntimeExceptionDao<ProductOptionGroup, Integer> aProductOptionGroupRuntimeDao = null;
    private RuntimeExceptionDao<UsersModel, Integer> aUserRuntimeDao = null;
    private RuntimeExceptionDao<Cart, Integer> aCartRuntimeDao = null;
    private RuntimeExceptionDao<CartItem, Integer> aCartItemRuntimeDao = null;
    private RuntimeExceptionDao<SystemData, Integer> aSystemItemRuntimeDao = null;
    private static ArrayList<String[]> SQL_UPGRADES;

    public DatabaseHelper(Context context) {
        // The raw resource id is handed to OrmLite as its table configuration file, so the DAOs
        // read their table setup from that resource.
        super(context, DB_NAME, null, DB_VERSION,R.raw.ormlite_config);

    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Runs once, when the database file does not exist yet. A java.sql.SQLException from any
        // createTable is rethrown as a RuntimeException so the open fails, while any other
        // exception is only printed.
        try {

            TableUtils.createTable(connectionSource, AddressModel.class);
            TableUtils.createTable(connectionSource, Cart.class);
            TableUtils.createTable(connectionSource, CartItem.class);
            TableUtils.createTable(connectionSource, CategoryModel.class);
            TableUtils.createTable(connectionSource, CuisineModel.class);
            TableUtils.createTable(connectionSource, CurrencyModel.class);
            TableUtils.createTable(connectionSource, ProductModel.class);
            TableUtils.createTable(connectionSource, ProductOption.class);
            TableUtils.createTable(connectionSource, ProductOptionGroup.class);
            TableUtils.createTable(connectionSource, RestaurantModel.class);
            TableUtils.createTable(connectionSource, SystemData.class);
            TableUtils.createTable(connectionSource, UsersModel.class);



        } catch (java.sql.SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
                        int oldVersion, int newVersion) {
        // Drops all twelve model tables and rebuilds them through onCreate, whatever the old and
        // new version numbers are. The true flag makes a missing table be ignored rather than
        // raise an error.
        try {



            TableUtils.dropTable(connectionSource, AddressModel.class, true);
            TableUtils.dropTable(connectionSource, Cart.class, true);
            TableUtils.dropTable(connectionSource, CartItem.class, true);
            TableUtils.dropTable(connectionSource, CategoryModel.class, true);
            TableUtils.dropTable(connectionSource, CuisineModel.class, true);
            TableUtils.dropTable(connectionSource, CurrencyModel.class, true);
            TableUtils.dropTable(connectionSource, ProductModel.class, true);
            TableUtils.dropTable(connectionSource, ProductOption.class, true);
            TableUtils.dropTable(connectionSource, ProductOptionGroup.class, true);
            TableUtils.dropTable(connectionSource, RestaurantModel.class, true);
            TableUtils.dropTable(connectionSource, SystemData.class, true);
            TableUtils.dropTable(connectionSource, UsersModel.class, true);

            // Recreates the tables with the same list and order used on first creation.
            onCreate(db, connectionSource);

        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void close() {
        // The DAO fields are cleared after the helper closes, so the next getter call asks OrmLite
        // for a DAO again instead of reusing one from before the close.
        super.close();

        aAddressRuntimeDao = null;
        aCategoryRuntimeDao = null;
        aCuisineRuntimeDao = null;
        aCurrencyRuntimeDao = null;
        aResturantRuntimeDao = null;
        aProductRuntimeDao = null;
        aProductOptionGroupRuntimeDao = null;
        aProductOptionRuntimeDao = null;
        aUserRuntimeDao = null;
        aCartRuntimeDao = null;
        aCartItemRuntimeDao=null;
        aSystemItemRuntimeDao=null;
    }

    public RuntimeExceptionDao<UsersModel, Integer> getUserDao() {
        // Lazy creation: the first call builds the DAO, which wraps checked SQL exceptions as
        // runtime ones, and later calls return the same instance. The other DAO getters follow the
        // same pattern.
        if (aUserRuntimeDao == null) {
            aUserRuntimeDao = getRuntimeExceptionDao(UsersModel.class);
        }
        return aUserRuntimeDao;
    }

    public RuntimeExceptionDao<AddressModel, Integer> getAddressDao() {
        if (aAddressRuntimeDao == null) {
            aAddressRuntimeDao = getRuntimeExceptionDao(AddressModel.class);
        }
        return aAddressRuntimeDao;
    }

    public RuntimeExceptionDao<CurrencyModel, Integer> getCurrencyDao() {
        if (aCurrencyRuntimeDao == null) {
            aCurrencyRuntimeDao = getRuntimeExceptionDao(CurrencyModel.class);
        }
        return aCurrencyRuntimeDao;
    }

    public RuntimeExceptionDao<CuisineModel, Integer> getCuisineDao() {
        if (aCuisineRuntimeDao == null) {
            aCuisineRuntimeDao = getRuntimeExceptionDao(CuisineModel.class);
        }
        return aCuisineRuntimeDao;
    }

    public RuntimeExceptionDao<SystemData, Integer> getSystemDao() {
        if (aSystemItemRuntimeDao == null) {
            aSystemItemRuntimeDao = getRuntimeExceptionDao(SystemData.class);
        }
        return aSystemItemRuntimeDao;
    }

    public RuntimeExceptionDao<CategoryModel, Integer> getCategoryDao() {
        if (aCategoryRuntimeDao == null) {
            aCategoryRuntimeDao = getRuntimeExceptionDao(CategoryModel.class);
        }
        return aCategoryRuntimeDao;
    }

    public RuntimeExceptionDao<RestaurantModel, Integer> getRestaurantDao() {
        if (aResturantRuntimeDao == null) {
            aResturantRuntimeDao = getRuntimeExceptionDao(RestaurantModel.class);
        }
        return aResturantRuntimeDao;
    }

    public RuntimeExceptionDao<ProductModel, Integer> getProductDao() {
        if (aProductRuntimeDao == null) {
            aProductRuntimeDao = getRuntimeExceptionDao(ProductModel.class);
        }
        return aProductRuntimeDao;
    }

    public RuntimeExceptionDao<ProductOptionGroup, Integer> getProductOptionGroupDao() {
        if (aProductOptionGroupRuntimeDao == null) {
            aProductOptionGroupRuntimeDao = getRuntimeExceptionDao(ProductOptionGroup.class);
        }
        // Turns off OrmLite's object cache on every call, cached DAO included, so each query
        // builds new ProductOptionGroup objects instead of handing back instances that may be held
        // elsewhere.
        aProductOptionGroupRuntimeDao.setObjectCache(false);
        return aProductOptionGroupRuntimeDao;
    }

    public RuntimeExceptionDao<ProductOption, Integer> getProductOptionDao() {
        if (aProductOptionRuntimeDao == null) {
            aProductOptionRuntimeDao = getRuntimeExceptionDao(ProductOption.class);
        }
        // Same as for option groups: the cache is switched off each time so ProductOption queries
        // always return freshly built objects.
        aProductOptionRuntimeDao.setObjectCache(false);
        return aProductOptionRuntimeDao;
    }

    public RuntimeExceptionDao<Cart, Integer> getCartDao() {
        if (aCartRuntimeDao == null) {
            aCartRuntimeDao = getRuntimeExceptionDao(Cart.class);
        }
        return aCartRuntimeDao;
    }

    public RuntimeExceptionDao<CartItem, Integer> getCartItemDao() {
        if (aCartItemRuntimeDao == null) {
            aCartItemRuntimeDao = getRuntimeExceptionDao(CartItem.class);
        }
        return aCartItemRuntimeDao;
    }

    public Cart getCart(int ID){
        // queryForId returns null when no row has this id. Exceptions from the DAO are not caught
        // here, and the same holds for the other one-line lookups below.
        return getCartDao().queryForId(ID);
    }

    public SystemData getSystemData(int ID){
        return getSystemDao().queryForId(ID);
    }

    public CartItem getCartItem(int ID){
        return getCartItemDao().queryForId(ID);
    }

    public UsersModel getUser(int ID){
        return this.getUserDao().queryForId(ID);
    }

    public RestaurantModel getRestaurant(int ID){
        return this.getRestaurantDao().queryForId(ID);
    }

    public UsersModel getUserByUserId(int user_id){
        // Looks up by primary key through getUser, so the argument must be the row id.
        return getUser(user_id);
    }

    /**
     * Inserts the user when its id has no row yet and updates the row otherwise. It returns
     * user.id as read after the save, or -1 when anything throws, and the exception is discarded
     * without a trace.
     */
    public int updateUser(UsersModel user){
        int i=-1;
        try{
            this.getUserDao().createOrUpdate(user);
            i=user.id;
        }catch (Exception e){

        }

        return i;
    }

    /**
     * Same create-or-update flow as updateUser, but failures are printed before -1 is returned.
     */
    public int updateCart(Cart cart){
        int id=-1;

        try {
            RuntimeExceptionDao<Cart, Integer> cartModelDao = this.getCartDao();
            cartModelDao.createOrUpdate(cart);
            id=cart.id;
        }catch (Exception e){
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Both catch branches end the same way: the stack trace is printed and -1 is returned instead
     * of the restaurant's id.
     */
    public int updateRestaurant(RestaurantModel restaurant){

        int id=-1;
        try {
           this.getRestaurantDao().createOrUpdate(restaurant);
            id=restaurant.id;
        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Returns one page of restaurants. Each column in order_by is added as a sort key in array
     * order, all in the same direction, with true meaning ascending. With start 20 and limit 10
     * the query skips 20 rows and returns at most the next 10. An empty order_by leaves the order
     * to the database. A null order_by throws inside the try and yields an empty list.
     */
    public ArrayList<RestaurantModel> getRestaurants(String [] order_by,boolean order_how,int start,int limit){
        ArrayList<RestaurantModel> restaurantsList=new ArrayList<RestaurantModel>();
        List<RestaurantModel> rList;
        try {
            QueryBuilder<RestaurantModel, Integer> qb = this.getRestaurantDao().queryBuilder();
            for (String s:order_by) {
                qb.orderBy(s,order_how);
            }

            rList=qb.limit(limit).offset(start).query();
            // The rows are copied into an ArrayList, so callers always get a non-null, modifiable
            // list, which is empty on failure or when there are no matches.
            if(rList!=null){
                if(rList.size()>0){
                    for (int i=0;i<rList.size();i++){
                        restaurantsList.add(rList.get(i));
                    }
                }
            }

        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return restaurantsList;
    }

    /**
     * Unlike getCart and the other id lookups, this one swallows any DAO exception and returns
     * null, so a failed query and a missing row look the same to the caller.
     */
    public AddressModel getAddress(int ID){
        AddressModel model=null;
        try {
            model= this.getAddressDao().queryForId(ID);
        }catch (Exception e){


        }
        return model;
    }

    /**
     * Returns the first address whose is_default column equals 1, or null when none matches or the
     * query fails. If several rows carry the flag, which one comes first depends on the database's
     * row order.
     */
    public AddressModel getDefaultAddress() {
        QueryBuilder<AddressModel, Integer> qb = this.getAddressDao().queryBuilder();

        try {
            qb.where().eq("is_default", 1);
            List<AddressModel> lst = null;
            lst = this.getAddressDao().query(qb.prepare());

            if (lst != null) {
                if (lst.size() > 0) {
                    AddressModel address=lst.get(0);
                    return address;
                }
            }

        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * Reserves an order number by inserting a row that holds only restaurant_id into the orders
     * table through the raw SQLite API. SQLiteDatabase.insert returns the new row id, or -1 when
     * the insert fails. A thrown SQLiteException is printed and also leads to -1.
     */
    public long getNextOrderId(int restaurant_id) {
        //generate new ID
        ContentValues values = new ContentValues();
        values.put("restaurant_id",restaurant_id);
        long result = -1;
        try {
            result = getReadableDatabase().insert("orders", null, values);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return result;
    }

    private ProductModel getProduct(int product_id){

        return null;
    }
    /**
     * Create-or-update of an address. It returns address.id after the save, or -1 if anything
     * throws, and the exception is dropped silently.
     */
    public int updateAddress(AddressModel address) {
        int i=-1;
        try{
            this.getAddressDao().createOrUpdate(address);
            i=address.id;
        }catch (Exception e){}
        return i;
    }

    /**
     * The update has no where clause, so is_default is set to 0 on every address row. Afterwards
     * getDefaultAddress returns null until some row is saved with the flag set to 1. It returns 1
     * on success and -1 on failure.
     */
    public int resetDefaultAddress(){
        try {
            UpdateBuilder<AddressModel,Integer> ub = getAddressDao().updateBuilder();
            ub.updateColumnValue("is_default",0);
            ub.update();
            return 1;
        }catch (SQLException e1){
            e1.printStackTrace();
        }catch (Exception e){}
        return -1;
    }

    /**
     * Finds an address by its street fields. Street name and number are required: if either is
     * null the method returns null without querying. Block name and stair narrow the match only
     * when given. For example, ("Main", "5", null, "B") matches street_name = Main AND street_no =
     * 5 AND block_stair = B, and the first matching row is returned.
     */
    public AddressModel getAddressByDetails(String streetName,String streetNumber,String blockName,String blockStair){
        QueryBuilder<AddressModel,Integer> qb=null;
        List<AddressModel> adrs;
        if(streetName!=null && streetNumber!=null){
            qb=getAddressDao().queryBuilder();
            try {
                // where() starts a new clause on every call, so keep one instance
                Where<AddressModel,Integer> where=qb.where();
                where.eq("street_name",streetName).and().eq("street_no",streetNumber);
                if(blockName!=null){
                    where.and().eq("block_no",blockName);
                }
                if(blockStair!=null){
                    where.and().eq("block_stair",blockStair);
                }

                // The prepared query runs on the same DAO that built it, so the column names used
                // above must match the address table's columns.
                adrs = getAddressDao().query(qb.prepare());

                // With no matching row, execution falls through to the final null return, so "not
                // found" and a failed query give the same result.
                if(adrs!=null){
                    if(adrs.size()>0){
                        return adrs.get(0);
                    }

                }
            } catch (SQLException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return null;
    }

    /**
     * Loads every address row with no filter or ordering and copies it into a new ArrayList. The
     * list is empty, not null, when the table has no rows or the query throws.
     */
    public ArrayList<AddressModel> getAddresses(){
        ArrayList<AddressModel> addressesList=new ArrayList<AddressModel>();
        List<AddressModel> rList;
        try {
            QueryBuilder<AddressModel, Integer> qb = this.getAddressDao().queryBuilder();

            rList=qb.query();

            if(rList!=null){
                if(rList.size()>0){
                    for (int i=0;i<rList.size();i++){
                        addressesList.add(rList.get(i));
                    }
                }
            }

        } catch (SQLException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addressesList;
    }

}
