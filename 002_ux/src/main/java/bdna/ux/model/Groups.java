/*
 * Binds a JSON object's roles array to a list of strings exposed as groups.
 */
package bdna.ux.model;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class Groups {
	@JsonProperty("roles")
    private List<String> groups;

    public void setGroups(List<String> value)
    {
        groups = value;
    }
    public List<String> getGroups()
    {
        return groups;
    }
}
