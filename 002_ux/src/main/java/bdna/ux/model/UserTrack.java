/*
 * Record of one user action log entry: an id, login name, operation type, log text, operation data
 * and creation time, each bound to an upper-case JSON key through Jackson.
 */
package bdna.ux.model;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonProperty;

public class UserTrack {
	@JsonProperty("ID")
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int value) {
        this.id = value;
    }

    @JsonProperty("LOGIN_NAME")
    private String loginName;

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String value) {
        this.loginName = value;
    }

    @JsonProperty("OPR_TYPE")
    private String oprType;

    public String getOprType() {
        return oprType;
    }

    public void setOprType(String value) {
        this.oprType = value;
    }

    @JsonProperty("LOG_INFO")
    private String logInfo;

    public String getLogInfo() {
        return logInfo;
    }

    public void setLogInfo(String value) {
        this.logInfo = value;
    }

    @JsonProperty("OPR_DATA")
    private String oprData;

    public String getOprData() {
        return oprData;
    }

    public void setOprData(String value) {
        this.oprData = value;
    }

    /**
     * Stored as java.util.Date; how it appears in JSON depends on the ObjectMapper date settings
     * in use.
     */
    @JsonProperty("CREATE_TIME")
    private Date createTime;

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date value) {
        this.createTime = value;
    }
}
