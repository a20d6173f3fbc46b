/*
 * Models one response: a result flag, a message and a linked list of Data entries, each carrying a
 * Partner and a list of Goods. All fields are private with getters only. The three nested classes
 * are non-static, so every Data, Goods or Partner instance holds a reference to an enclosing
 * SpecialPro, and serializing one also serializes that outer object.
 */
package com.fennorio.android.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SpecialPro implements Serializable{
	
	private boolean result;
	/**
	 * Starts as an empty list, so getData returns an empty list rather than null when no entries
	 * are set.
	 */
	private LinkedList<Data> data = new LinkedList<Data>();
	private String msg;

	/**
	 * Non-static, so creating a Data needs an existing SpecialPro.
	 */
	public class Data implements Serializable{
		private String id;
		private String name;
		private String title;
		private String pic;
		/**
		 * Starts as an empty Partner, so getPartner returns a non-null object whose fields are
		 * null by default.
		 */
		private Partner partner = new Partner();
		private String partnerids;
		/**
		 * Starts empty, so getGoods gives an empty list when no goods are set.
		 */
		private List<Goods> goods = new ArrayList<Goods>();
		private double total;
		private double pepole_price;
		
		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getTitle() {
			return title;
		}
		
		public String getPic() {
			return pic;
		}

		public Partner getPartner() {
			return partner;
		}

		public String getPartnerids() {
			return partnerids;
		}

		public List<Goods> getGoods() {
			return goods;
		}
		
		public double getTotal() {
			return total;
		}
		
		public double getPepole_price() {
			return pepole_price;
		}

	}

	public class Goods implements Serializable{
		private String id;
		private String name;
		private double src_price;
		private double price;
		private String params;
		private String pic;
		
		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public double getSrc_price() {
			return src_price;
		}

		public double getPrice() {
			return price;
		}
		
		public String getPic() {
			return pic;
		}
		
		public String getParams() {
			return params;
		}

	}

	public class Partner implements Serializable{
		private String name;
		private String address;
		private String pic;
		
		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}

		public String getPic() {
			return pic;
		}

	}

	public boolean isResult() {
		return result;
	}

	public LinkedList<Data> getData() {
		return data;
	}

	public String getMsg() {
		return msg;
	}

	
}
