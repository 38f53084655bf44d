/*
 * Maps one row of the ORMLite "vouchers" table, and each row belongs to one user.
 */
package ro.ixnenia.wuxing.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "vouchers")
public class VouchersModel implements Serializable {

	private static final long serialVersionUID = -3953854831841255017L;
	
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
	public int 		id;
	@DatabaseField
	public int      status   = -1;
	/**
	 * Only the user's id is stored in user_id. With foreignAutoRefresh off, a loaded voucher's
	 * user has just its id filled until it is refreshed through its DAO.
	 */
	@DatabaseField(foreign=true, columnName="user_id", foreignAutoRefresh=false, canBeNull=false)
	public UsersModel user;
	@DatabaseField(canBeNull=false)
	public int voucher_id;
	@DatabaseField
	public int cart_voucher_id;
	@DatabaseField
	public String code;
	@DatabaseField
	public String description;
	@DatabaseField
	public int type;

	public VouchersModel() {}

}
