/*
 * Serializable holder for one coupon whose public fields are read and written directly, with a
 * toString that joins every field into one line for logging.
 */
package com.fennorio.android.bean;

import java.io.Serializable;

public class Coupon implements Serializable{
	public String status;
	public String partners;
	public String services;
	public String name;
	public double value;
	public String expire;
	public String orderId;
	public String paymentPrice;
	public String id;
	public String code;
	public String pids;
	public String rule_services;
	public int tag;
	@Override
	public String toString() {
		// The output begins with the literal label shown, not the class name.
		return "dffdfd [status=" + status + ", partners=" + partners
				+ ", services=" + services + ", name=" + name + ", value="
				+ value + ", expire=" + expire + ", orderId=" + orderId
				+ ", paymentPrice=" + paymentPrice + ", id=" + id + ", code="
				+ code + ", pids=" + pids + ", rule_services=" + rule_services
				+ ", tag=" + tag + "]";
	}
	
	

}
