package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.util.TunnelJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a transaction.
 *
 */
@PublicAPI
public class Transaction implements TunnelTransmittable, Cloneable{
	
	/**
	 * Enum of the Transaction States.
	 */
	@PublicAPI
	public enum TransactionState {
		/** Transaction has just been created. */
		STATE_NEW(0),
		/** Transaction has been successfully authorized */
		STATE_AUTHORIZED(1),
		/** Transaction has been canceled */
		STATE_CANCELED(2),
		/** Transaction has been opened, but not yet closed */
		STATE_OPEN(3),
		/** Transaction has been closed */
		STATE_CLOSED(4),
		/** Transaction is still in the same state */
		STATE_SAME(5),
		/** Transaction is invalid */
		STATE_INVALID(6);
		
		/**
		 * These ints are what getStateValue and toJson emit, so changing a number changes the
		 * serialized form.
		 */
		private int value; 
		
		TransactionState(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
	} 

	/**
	 * Until set, id, comment and timestamps are empty strings and state is STATE_INVALID.
	 */
	String id = "";
	/**
	 * Stays null until setItems or setFromJson runs. After setFromJson it is always a list,
	 * possibly empty.
	 */
	List<BillingItem> items;
	String comment = "";
	TransactionState state = TransactionState.STATE_INVALID;
	String published = "";
	String updated = "";
	
	/**
	 * Gets the transaction ID.
	 * 
	 * @return Transaction ID.
	 */
	public String getTransactionId() {
		return id;
	}
	
	/**
	 * Gets the transaction ID.
	 * 
	 * @return Transaction ID.
	 */
	public String getUid() {
		// Alias of getTransactionId and getId; all three read the same field.
		return id;
	}
	
	/**
	 * Gets the id of the transaction.
	 * 
	 * @return Transaction id.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the transaction id.
	 * 
	 * @param transactionId
	 *            New transaction ID.
	 */
	public void setTransactionId(String transactionId) {
		this.id = transactionId;
	}
	
	/**
	 * Sets the transaction id.
	 * 
	 * @param uid The new string for the uid.
	 */
	public void setUid(String uid) {
		// Writes the same field as setId and setTransactionId, so the last call wins.
		this.id = uid;
	}
	
	/**
	 * Sets the transaction id.
	 * 
	 * @param id The new string for the transaction id.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the list of items in the transaction.
	 * 
	 * @return List of items in the transaction.
	 */
	public List<BillingItem> getItems() {
		return items;
	}
	
	/**
	 * Sets the list of items in the transaction.
	 * 
	 * @param items
	 *            New list of items in the transaction.
	 */
	public void setItems(List<BillingItem> items) {
		this.items = items;
	}
	
	/**
	 * Gets the comment associated with the transaction.
	 * 
	 * @return Comment.
	 */
	public String getComment() {
		return comment;
	}
	
	/**
	 * Sets the comment associated with the transaction.
	 * 
	 * @param comment
	 *            Comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	/**
	 * Gets the transaction state as a string.
	 * 
	 * @return Transaction state.
	 */
	public String getStateString() {
		return StringForState(state);
	}
	
	/**
	 * Gets the transaction state.
	 * 
	 * @return Transaction state.
	 */
	public TransactionState getState() {
		return state;
	}
	
	/**
	 * Gets the transaction state as an int.
	 * 
	 * @return Transaction state as an int.
	 */
	public int getStateValue() {
		return state.getValue();
	}
	
	
	/**
	 * Gets the transaction state as an TransactionState enum.
	 * 
	 * @return Transaction state as an TransactionState enum.
	 */
	public TransactionState getStateEnum() {
		return state;
	}

	/**
	 * Sets the transaction state.
	 * 
	 * @param state
	 *            State of the transaction.
	 */
	public void setState(TransactionState state) {
		this.state = state;
	}
	
	/**
	 * Gets the timestamp of when the transaction was created.
	 * 
	 * @return Timestamp of when the transaction was created.
	 */
	public String getPublished() {
		return published;
	}
	
	/**
	 * Sets the timestamp of when the transaction was created.
	 * 
	 * @param published
	 *            Timestamp of when the transaction was created.
	 */
	public void setPublished(String published) {
		this.published = published;
	}
	
	/**
	 * Gets the timestamp of the last transaction update.
	 * 
	 * 
	 * @return Timestamp of the last transaction update.
	 */
	public String getUpdate() {
		return updated;
	}
	
	/**
	 * Sets the timestamp of the last transaction update.
	 * 
	 * @param lastUpdate
	 *            Timestamp of the last transaction update.
	 */
	public void setUpdate(String lastUpdate) {
		// Shares the updated field with setUpdated.
		this.updated = lastUpdate;
	}
	
	/**
	 * Gets the timestamp of the last transaction update.
	 * 
	 * @return Timestamp of the last transaction update.
	 */
	public String getUpdated() {
		return updated;
	}
	
	/**
	 * Sets the timestamp of the last transaction update.
	 * 
	 * @param updated
	 *            Timestamp of the last transaction update.
	 */
	public void setUpdated(String updated) {
		this.updated = updated;
	}
	
	/**
	 * Builds a new Transaction from a JSONObject returned in the REST API
	 * 
	 * @param json
	 *            JSONObject returned in the REST API
	 * @return new Transaction object
	 * @throws JSONException
	 *             If a required field is missing
	 */
	public static Transaction createFromJson(JSONObject json)
			throws JSONException {
		// If a required field is missing, the exception propagates and no Transaction is returned.
		Transaction transaction = new Transaction();
		transaction.setFromJson(json);
		return transaction;
	}
	
	/**
	 * Converts a String to a TransactionState
	 * 
	 * @param str
	 *            String name of TransactionState e.g. "new", "closed", "open", 
	 *            "canceled", or "authorized"
	 * @return TransactionState corresponding to the String.
	 */
	public static TransactionState StateFromString( String str ) {
		// Matching is exact and case-sensitive, so "Open" gives STATE_INVALID. A null str throws
		// NullPointerException.
		if( str.equals("new") ) {
			return TransactionState.STATE_NEW;
		} else if( str.equals("open") ) {
			return TransactionState.STATE_OPEN;
		} else if( str.equals("closed") ) {
			return TransactionState.STATE_CLOSED;
		} else if( str.equals("canceled") ) {
			return TransactionState.STATE_CANCELED;
		} else if( str.equals("authorized") ) {
			return TransactionState.STATE_AUTHORIZED;
		}
		// Unrecognised names, including any form of STATE_SAME, end up here. There is no string
		// that yields STATE_SAME.
		return TransactionState.STATE_INVALID;
	}
	
	/**
	 * Converts a TransactionState to a String
	 * 
	 * @param state
	 *            TransactionState state value
	 * @return String of the state
	 */
	public static String StringForState( TransactionState state ) {
		// A null state throws NullPointerException when switched on.
		switch( state ) {
		case STATE_AUTHORIZED:
			return "authorized";
		case STATE_CANCELED:
			return "canceled";
		case STATE_CLOSED:
			return "closed";	
		case STATE_NEW:
			return "new";
		case STATE_OPEN:
			return "open";
		case STATE_INVALID:
			return "";
		// STATE_SAME falls through to here, so it prints as an empty string like STATE_INVALID.
		default: 
			return "";
		}
	}
	
	/**
	 * Sets up a Transaction from a JSONObject returned in the REST API
	 * 
	 * @param json
	 *            JSONObject returned in the REST API
	 * @throws JSONException
	 *             If a required field is missing
	 */
	public void setFromJson(JSONObject json) throws JSONException {
		// id, uid and comment are optional. A response with neither id nor uid leaves the id as
		// "".
		setId(json.optString("id", ""));
		// If the response has an empty id, fall back to the uid
		if (getId() == null || getId().length() == 0) {
			setId(json.optString("uid", ""));
		}
		setComment(json.optString("comment", ""));
		// state, published and updated are required and throw JSONException when absent. Fields
		// assigned above keep their new values in that case.
		setState(StateFromString(json.getString("state")));
		setPublished(json.getString("published"));	
		setUpdated(json.getString("updated"));
		
		// create the BillingItems and add them to the items list
		List<BillingItem> retrievedItems = new ArrayList<BillingItem>();
		
		JSONArray itemArray = json.optJSONArray("items");
		if( itemArray != null ) {
			for (int i = 0; i < itemArray.length(); i++) {
				// optJSONObject gives null for entries that are not objects, and that null is
				// passed on as is.
				JSONObject jsonObject = itemArray.optJSONObject(i);
				retrievedItems.add(BillingItem.createFromJson(jsonObject));
			}
		}
		// The old list is always replaced. A missing "items" key leaves an empty list, not the
		// previous items.
		setItems(retrievedItems);

	}	
	
	/**
	 * Utility method to convert this class to a JSON representation.
	 * @return JSONObject representing this class.
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		
		try {
			// An empty or null id is omitted rather than written as "".
			if(getId() != null && getId().length() != 0) {
				json.put("id", getId());
			}
			json.put("comment", getComment());
			json.put("state", getStateValue());
			json.put("published", getPublished());
			json.put("updated", getUpdated());
			
			JSONArray jsonItems = new JSONArray();
			if(items != null)
			{
				for(BillingItem item : items)
				{
					jsonItems.put(item.toJson());
				}
			}
			json.put("items", jsonItems);
		} catch (JSONException e) {
			// A JSONException is only logged, so the caller can receive a partly filled object.
			e.printStackTrace();
		}
		
		return json;
	}

	@Override
	public Object clone(){
		Object clone;
		try {
			// Object.clone is shallow: the copy shares the items list and its BillingItems with
			// this object.
			clone = super.clone();
		} catch (Exception e) {
			clone = null;
		}

		return clone;
	}
	
   /**
	 * Update this object's values to those of a jsonObject that came back
	 * through the tunnel.
	 * 
	 * @param javascriptObject
	 *            JSONObject containing new values for the object.
	 */
	public void updateWithJsonObjectFromTunnel(JSONObject javascriptObject) {
		try {
			setFromJson(javascriptObject);
		} catch (JSONException e) {
			// Rethrown unchecked because the tunnel interface does not declare JSONException.
			// Partially applied fields remain set.
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Return this object as JSON string representation for the tunnel.
	 * 
	 * @return JSON string for this object
	 */
	public String toJsonStringForTunnel() {
		return TunnelJson.wrapDelayedFactory("Tranaction", toJson());
	}
}
