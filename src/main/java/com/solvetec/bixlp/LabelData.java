/*
 * Mutable holder for one item's label text, price, barcode and label quantity, which
 * BixLP.makeLabels reads; each setter returns the same object so calls can be chained.
 */
package com.solvetec.bixlp;

public class LabelData {
	private String name;
	private double price;
	private String barcode;
	/**
	 * Number of labels wanted; makeLabels rounds it up to whole sets of three.
	 */
	private int quantity;
	
	public LabelData(String name, double price, String barcode, int quantity) {
		this.name = name;
		this.price = price;
		this.barcode = barcode;
		this.quantity = quantity;
	}
	
	public String getName() {
		return name;
	}
	
	public LabelData setName(String name) {
		this.name = name;
		return this;
	}
	
	public double getPrice() {
		return price;
	}
	
	public LabelData setPrice(double price) {
		this.price = price;
		return this;
	}
	
	public String getBarcode() {
		return barcode;
	}
	
	public LabelData setBarcode(String barcode) {
		this.barcode = barcode;
		return this;
	}
	
	public int getQuantity() {
		return quantity;
	}
	
	public LabelData setQuantity(int quantity) {
		this.quantity = quantity;
		return this;
	}
	
	
}
