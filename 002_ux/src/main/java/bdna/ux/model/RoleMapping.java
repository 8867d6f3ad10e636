/*
 * Jackson-mapped role mapping row whose upper-case JSON keys fill these fields; ID and IS_AUTH
 * bind as int, so a missing key leaves 0, while ROLE_ID is text.
 */
package bdna.ux.model;

import org.codehaus.jackson.annotate.JsonProperty;

public class RoleMapping {
    @JsonProperty("ID")
	private int id;

	public void setId(int value) {
		id = value;
	}

	public int getId(){
		return id;
	}

	@JsonProperty("MATCH_NAME")
	private String matchName;

	public void setMatchName(String value) {
		matchName = value;
	}

	public String getMatchName() {
		return matchName;
	}

	@JsonProperty("USER_TYPE")
	private String userType;

	public void setUserType(String value) {
		userType = value;
	}

	public String getUserType() {
		return userType;
	}

	@JsonProperty("ROLE_ID")
	private String roleId;

	public void setRoleId(String value){
		roleId = value;
	}
	
	public String getRoleId(){
		return roleId;
	}

	@JsonProperty("IS_AUTH")
	private int isAuth;

	public void setIsAuth(int value){
		isAuth = value;
	}
	
	public int getIsAuth(){
		return isAuth;
	}
}
