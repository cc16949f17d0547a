package cn.dorneza.all.model;

import java.io.Serializable;

/**
 * 学校联系方式
 */
public class ContactUsBean extends HttpStatus implements Serializable {

	private String LogoPic;

	private String CompanyName;

	private String Phone;

	private String Email;

	private String Address;
	/**
	 * 纬度
	 */
	private String XPoint;
	/**
	 * 经度
	 */
	private String YPoint;

	public String getLogoPic() {
		return LogoPic;
	}

	public void setLogoPic(String logoPic) {
		this.LogoPic = logoPic;
	}

	public String getCompanyName() {
		return CompanyName;
	}

	public void setCompanyName(String companyName) {
		this.CompanyName = companyName;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		this.Phone = phone;
	}

	public String getEmail() {
		return Email;
	}

	public void setEmail(String email) {
		this.Email = email;
	}

	public String getAddress() {
		return Address;
	}

	public void setAddress(String address) {
		this.Address = address;
	}

	public String getXPoint() {
		return XPoint;
	}

	public void setXPoint(String xPoint) {
		this.XPoint = xPoint;
	}

	public String getYPoint() {
		return YPoint;
	}

	public void setYPoint(String yPoint) {
		this.YPoint = yPoint;
	}
}
