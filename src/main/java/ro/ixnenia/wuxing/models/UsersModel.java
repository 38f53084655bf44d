/*
 * Maps one row of the ORMLite "users" table onto public fields and can refresh a few of them from
 * a server JSON object. The class is Serializable, so an instance can also be passed where Java
 * serialization is used.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "users")
public class UsersModel implements Serializable {

	private static final long serialVersionUID = 7009164550413307452L;
	
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	public int 		id;
	
	/**
	 * A status of -1 stays in place until the code or a database load sets another value.
	 */
	@DatabaseField
	public int      status   = -1;
	@DatabaseField
	public String 	name;
	@DatabaseField
	public String	surname;
	@DatabaseField
	public String   phone_no;
	@DatabaseField
	public String   email;
	@DatabaseField
	public String 	birthday;
	@DatabaseField
	public String 	password;
	@DatabaseField
	public String 	device_reg_id;
	@DatabaseField
	public String 	activation_code;
	@DatabaseField
	public int 	    orders_placed;
	
	public UsersModel() {}
	
	/**
	 * Overwrites only id, phone_no, name, surname and email; the other fields keep their values. A
	 * missing key makes getString throw JSONException, and a user_id such as "12a" makes parseInt
	 * throw NumberFormatException. Because id is assigned first, a later failure leaves the fields
	 * before it already changed.
	 */
	public void updateFromJSONObject(JSONObject JSONUser) throws NumberFormatException, JSONException {
		this.id 	= Integer.parseInt(JSONUser.getString("user_id"));
		this.phone_no 	    = JSONUser.getString("phone_no");
		this.name 	= JSONUser.getString("name");
		this.surname	= JSONUser.getString("surname");
		this.email 	= JSONUser.getString("email");
	}
}
