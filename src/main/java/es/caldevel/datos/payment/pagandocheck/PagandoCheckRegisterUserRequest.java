/*
 * Carries the personal data for registering one user, all as strings set through write-only
 * setters. The birthday and phone keep whatever format the caller gives, and the family name is
 * split into lastName and secondLastName, each null until set.
 */
package es.caldevel.datos.payment.pagandocheck;

import java.io.Serializable;

/** Body of the PagandoCheck "users/user" call (Gson). */
public class PagandoCheckRegisterUserRequest implements Serializable {

	private static final long serialVersionUID = 3283504794315334565L;

	private String email;
	private String birthday;
	private String name;
	private String lastName;
	private String secondLastName;
	private String phone;

	public void setEmail(String email) {
		this.email = email;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setSecondLastName(String secondLastName) {
		this.secondLastName = secondLastName;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
