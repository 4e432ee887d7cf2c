/*
 * Extends TransferItem with the fields of an offer: id, price, currency, discount, validity, link,
 * image and terms URLs, a label and five flags. The values are plain strings and booleans set
 * through the setters, with no parsing or checks. compareTo orders offers by title.
 */
package com.zenlerio.jio.jiocore.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class OfferItem extends TransferItem implements Comparable<OfferItem>, Serializable, Parcelable {
	/**
	 * Package access lets other classes in this package read and write these fields without the
	 * setters.
	 */
	String offerId;
	String price;
	String currency;
	String discount;
	String validity;
	String link;
	String imageUrl;
	/**
	 * All five flags start false until a setter changes them.
	 */
	boolean featured;
	boolean sponsored;
	boolean exclusive;
	boolean popular;
	boolean promoted;
	String termsUrl;
	String label;
	
	public String getOfferId() {
		return offerId;
	}
	
	/**
	 * Price and discount are kept as text exactly as set; nothing here converts them to numbers.
	 */
	public String getPrice() {
		return price;
	}

	public String getCurrency() {
		return currency;
	}

	public String getDiscount() {
		return discount;
	}

	public String getValidity() {
		return validity;
	}

	public String getLink() {
		return link;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public boolean isFeatured() {
		return featured;
	}

	public boolean isSponsored() {
		return sponsored;
	}

	public boolean isPopular() {
		return popular;
	}

	public boolean isExclusive() {
		return exclusive;
	}
	
	public boolean isPromoted() {
		return promoted;
	}
	
	public String getTermsUrl() {
		return termsUrl;
	}
	
	public String getLabel() {
		return label;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}
	
	@Override
	public int compareTo(OfferItem another) {
		// Case-sensitive comparison of the inherited titles, so uppercase initials sort before
		// lowercase ones; both titles must be non-null.
		return this.getTitle().compareTo(another.getTitle());
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public void setSponsored(boolean sponsored) {
		this.sponsored = sponsored;
	}

	public void setPopular(boolean popular) {
		this.popular = popular;
	}

	public void setExclusive(boolean exclusive) {
		this.exclusive = exclusive;
	}

	public void setOfferId(String offerId) {
		this.offerId = offerId;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public void setDiscount(String discount) {
		this.discount = discount;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public void noOpOne(String value) {
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setTermsUrl(String termsUrl) {
		this.termsUrl = termsUrl;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void noOpTwo(String value) {
	}

	public void noOpThree(String value) {
	}
	
	public void noOpFour(String value) {
	}
	
	public void setPromoted(boolean promoted) {
		this.promoted = promoted;
	}
}
