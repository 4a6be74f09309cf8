package net.talveren.asdk.api.wallet;

/**
 * PaymentItem handles the information of the item to buy at the GREE platform.
 *<p>The item name and item id should be the same as the one registered at
 * the payment portal site.
 *<p>Uploading the image for the item is needed at the pf portal site.
 */
public final class PaymentItem {
	
	/**
	 * Field names double as JSON keys for Gson, both in payment_items request bodies and in parsed
	 * responses. Renaming a field breaks that mapping.
	 */
	String shop_item_id;
	String item_id;
	String item_name;
	double unit_price;
	int quantity;
	String imageUrl;
	String description;
	/**
	 * Nothing in this class sets these. Their values come only from parsed response JSON.
	 */
	String start_time;
	String end_time;
	String last_updated;

	/**
	 * Creates an instance of PaymentItem.
	 * @param itemId
	 * @param itemName
	 * @param unitPrice
	 * @param quantity
	 */
	public PaymentItem(String itemId, String itemName,
			double unitPrice, int quantity) {
		// shop_item_id stays null, so a list built with this constructor is sent by Payment as
		// payment_items.
		this.item_id = itemId;
		this.item_name = itemName;
		this.unit_price = unitPrice;
		this.quantity = quantity;
	}
	
	/**
	 * A non-null value on the first item makes Payment send shop item ids instead of
	 * payment_items.
	 */
	public String getShopItemId() {
		return shop_item_id;
	}
	
	/**
	 * Use PF Portal to upload image data.
	 * @param imageUrl
	 */
	@Deprecated
	public void setImageUrl(String imageUrl) {
		// Still stored on the item, so it is serialized as imageUrl when the item goes out in
		// payment_items.
		this.imageUrl = imageUrl;
	}

	/**
	 * Use PF Portal to upload description data.
	 * @param description
	 */
	@Deprecated
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the value of the parameter item_id specified at the constructor.
	 * @return item_id
	 */
	public String getItemId() {
		return item_id;
	}
	
	/**
	 * Returns the value of the parameter item_name specified at the constructor.
	 * @return item_name
	 */
	public String getItemName() {
		return item_name;
	}
	
	/**
	 * Returns the value of the parameter unit_price specified at the constructor.
	 * @return double
	 */
	public double getUnitPrice() {
		return unit_price;
	}
	
	/**
	 * Returns the value of the parameter quantity specified at the constructor.
	 * @return int
	 */
	public int getQuantity() {
		return quantity;
	}
	
	/**
	 * Returns the value of the parameter imageUrl specified with the setImageUrl method.
	 * @return imageUrl
	 */
	@Deprecated
	public String getImageUrl() {
		return imageUrl;
	}
	
	/**
	 * Returns the value of the parameter description specified with the setDescription method.
	 * @return description
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns the value of the parameter start_time.
	 * @return start_time
	 */
	public String getStartTime() {
		return start_time;
	}
	
	/**
	 * Returns the value of the parameter end_time.
	 * @return end_time
	 */
	public String getEndTime() {
		return end_time;
	}
	
	/**
	 * Returns the value of the parameter last_updated.
	 * @return last_updated
	 */
	public String getLastUpdated() {
		return last_updated;
	}
}
