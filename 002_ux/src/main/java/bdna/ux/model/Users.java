/*
 * Binds a JSON object's users array to a list of strings.
 */
package bdna.ux.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Users {
	@JsonProperty("users")
    private List<String> users;

    public void setUsers(List<String> value)
    {
        users = value;
    }
    public List<String> getUsers()
    {
        return users;
    }
}
