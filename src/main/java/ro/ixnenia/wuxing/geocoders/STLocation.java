/*
 * Extends Location with reverse geocoding through several geocoders keyed by priority.
 * processReverseGeocoding registers a receiver for the geocoders' finished broadcast and then
 * starts them all. Each broadcast carries the sender's priority, which receiveFromBroadcast uses
 * to look that geocoder up. The first result with a street name, or the last result once every
 * geocoder has answered, becomes the address; running tasks are then cancelled, the receiver is
 * unregistered and a completion broadcast carries the address.
 */
package ro.ixnenia.wuxing.geocoders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.util.SparseArray;

import com.google.gson.Gson;

import java.util.Locale;

public class STLocation extends Location {
    private Address                 mGeoAddress;
    private SparseArray<AbstractGeocoder> mGeocoders;
    private Context                 mContext;
    private STLocBroadcastReceiver  mHandleMessageReceiver;
    public static final String      STLOCATION_FINISHED_AQUIRING_REVERSE_GEOLOCATION = "ro.ixnenia.android.wuxing.geocoders.AQUIRE_COMPLETE";
    public static final String[] SPECIAL_FINISHED_STREET_NAMES = {"1918",
                                                                  "1947",
                                                                  "1848",
                                                                  "1989",
                                                                  "1948"};
    
    class STLocBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Only positive priorities are acted on, and -1 is the fallback when the extra is
                // absent. A geocoder keyed 0 or below therefore never completes the search.
                int priority_id = intent.getExtras().getInt("PRIORITY_ID", -1);
                if (priority_id>0) STLocation.this.receiveFromBroadcast(priority_id);
            }
        }        
    }

    /**
     * Only this constructor sets the Context and the receiver that processReverseGeocoding and the
     * completion broadcast need.
     */
    public STLocation(Location l, Context context) {
        super(l);
        initGeocoders();
        mContext = context;
        mHandleMessageReceiver = new STLocBroadcastReceiver();
    }

    public STLocation(String provider) {
        super(provider);
        initGeocoders();
    }

    private void initGeocoders() {
        mGeocoders = new SparseArray<AbstractGeocoder>();
        setGeoAddress(new Address(Locale.getDefault()));
    }

    public Address getGeoAddress() {
        return mGeoAddress;
    }

    public void setGeoAddress(Address mGeoAddress) {
        this.mGeoAddress = mGeoAddress;
    }

    public void addReverseProvider(AbstractGeocoder provider, int priority) {
        if (mGeocoders == null) initGeocoders();
        // SparseArray keeps keys sorted, and a repeated priority replaces the earlier provider.
        mGeocoders.append(priority, provider);
    }
    
    public AbstractGeocoder getReverseProvider(int byPriority) {
        if (mGeocoders == null) initGeocoders();
        return mGeocoders.get(byPriority);
    }
    public void processReverseGeocoding() {
        int i;
        // A coordinate of exactly 0 skips geocoding entirely: no receiver is registered and no
        // completion broadcast is sent.
        if (getLatitude()==0 || getLongitude() ==0)
            return;
         mContext.registerReceiver(mHandleMessageReceiver, new IntentFilter(AbstractGeocoder.ABSTRACT_GEO_CODER_HAS_FINISHED));       
        for (i=0; i<mGeocoders.size(); i++) {
            AbstractGeocoder lGeo = mGeocoders.valueAt(i);
            lGeo.execute(getLatitude(), getLongitude());
        }
    }
    
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (mContext == null)
            return;
        if (mHandleMessageReceiver != null) try{
            mContext.unregisterReceiver(mHandleMessageReceiver);
        } catch (Exception e) {
            
        }
    }

    public void receiveFromBroadcast(int priority_id) {
        int i;
        AbstractGeocoder geo = mGeocoders.get(priority_id);
        if (geo == null) return;
        STAddress tmp = geo.getAddress();
        // For example, with geocoders 1 and 2: if 2 answers first with no street, the method
        // returns and waits. When 1 then answers, every geocoder has finished, and 1's address is
        // used even if it is null.
        if (tmp == null || tmp.getStreetName()==null || tmp.getStreetName().equals("")) {
            // Without a street, the search goes on until every geocoder has answered.
            for (i=0; i < mGeocoders.size(); i++)
                if (!mGeocoders.valueAt(i).itHasFinished()) return;
        }
        for (i=0; i < mGeocoders.size(); i++) {
            AbstractGeocoder   lGeo = mGeocoders.valueAt(i);
            // Cancelled AsyncTasks do not run onPostExecute, so the geocoders stopped here send no
            // further finished broadcasts.
            if (lGeo.getTask()!=null && lGeo.getTask().getStatus() == AsyncTask.Status.RUNNING)
                try{
                    lGeo.getTask().cancel(true);
                }catch(Exception e) {
                    
                }
        }    
            try {
                mContext.unregisterReceiver(mHandleMessageReceiver);
            } catch (Exception e) {
            }
        mGeoAddress = geo.getAddress();
        sendFinishedMessage();   
    }

    protected void sendFinishedMessage() {
        Intent intent = new Intent(STLOCATION_FINISHED_AQUIRING_REVERSE_GEOLOCATION);       
        intent.setPackage(mContext.getPackageName());
        // The parcelable extra carries what Address itself writes. The Gson string serializes the
        // runtime object by reflection, so it also includes an STAddress's street name and number.
        intent.putExtra("oADDRESS", mGeoAddress);
        Gson gson = new Gson();
        String json = gson.toJson(mGeoAddress);
        intent.putExtra("ADDRESS", json);
        mContext.sendBroadcast(intent);       
    }
}
