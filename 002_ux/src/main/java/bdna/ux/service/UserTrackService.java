/*
 * Records user activity by filling a UserTrack record and posting it as JSON to the configured
 * API's ux/user_track endpoint. The public methods differ only in how they fill the record: two
 * take the login name from the current servlet request's remote user, while the login and logout
 * methods take it as an argument. Each one catches and logs any exception, so a failed post never
 * reaches the caller despite the throws clause.
 */
package bdna.ux.service;

import bdna.ux.common.JsonUtils;
import bdna.ux.config.UXConfig;
import bdna.ux.model.UserTrack;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class UserTrackService {
    private static Logger logger = Logger.getLogger("UX");

    /**
     * Built once when the class loads; the base URL is joined directly to "api/", so it must end
     * with a separator for the path to be well-formed.
     */
    private static String TAPIURL = UXConfig.getInstance().getUxApp().getBdnaAPI().getUrl() + "api/" + "ux/user_track";

    /**
     * Works only on a thread bound to a Spring request; elsewhere getRequestAttributes returns
     * null and the call throws, which callers catch and log.
     */
    private static String getRemoteUser() {
        ServletRequestAttributes reqAttr = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return reqAttr.getRequest().getRemoteUser();
    }

    public static void addUserTrack(String oprType, String oprInfo, String oprData) throws Exception {
        try {
            UserTrack userTrack = new UserTrack();
            userTrack.setLoginName(getRemoteUser());
            userTrack.setOprType(oprType);
            userTrack.setLogInfo(oprInfo);
            userTrack.setOprData(oprData);
            postData(userTrack);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static void addLoginTrack(String userName) throws Exception {
        try {
            UserTrack userTrack = new UserTrack();
            userTrack.setLoginName(userName);
            userTrack.setOprType("LOGIN");
            userTrack.setLogInfo("Login user console");
            userTrack.setOprData("");
            postData(userTrack);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    public static void addLogoutTrack(String userName) throws Exception {
        try {
            UserTrack userTrack = new UserTrack();
            userTrack.setLoginName(userName);
            userTrack.setOprType("LOGOUT");
            userTrack.setLogInfo("Logout User Console");
            userTrack.setOprData("");
            postData(userTrack);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Overwrites any login name already set on the given record with the current request's user.
     */
    public static void addUserTrack(UserTrack userTrack) throws Exception {
        try {
            userTrack.setLoginName(getRemoteUser());
            postData(userTrack);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Callers ignore the returned response map.
     */
    private static Map<String, String> postData(UserTrack userTrack) throws Exception {
        logger.debug("Post Data to URL: " + TAPIURL);
        logger.debug("Post Data Body: " + JsonUtils.serialize(userTrack));
        return UXHttpRequestor.doPost(TAPIURL, JsonUtils.serialize(userTrack));
    }
}
