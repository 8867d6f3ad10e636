/*
 * Spring AOP advice that records user actions through UserTrackService before selected service
 * methods run: JobService searches, toolbar settings updates and TAPIService calls other than
 * reads. Each advice catches Exception around all of its work, so a tracking failure is logged and
 * does not stop the advised method.
 */
package bdna.ux.service;

import bdna.ux.common.JsonUtils;
import bdna.ux.model.HttpDataModel;
import bdna.ux.model.SearchPara;

import org.apache.log4j.Logger;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class UserTrackAspect {
    protected static Logger logger = Logger.getLogger("UX");

    /*
     * Add data before a search
     */
    @Before(value = "execution(* bdna.ux.service.JobService.search(..)) && args(searchPara)", argNames = "searchPara")
    public void beforeSearchData(SearchPara searchPara) throws Exception {
        try {
            // searchPara is serialized twice, once for the log line and once for the track record.
            logger.info("Search Paramater: " + JsonUtils.serialize(searchPara));

            UserTrackService.addUserTrack("SEARCH", "Search data", JsonUtils.serialize(searchPara));
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /*
     * Add data before the category's toolbar settings are updated
     */
    @Before(value = "execution(* bdna.ux.service.JobService.updateToolbarSettings(..)) && args(json)", argNames = "json")
    public void beforeUpdateCateSettings(String json) {
        try {
            logger.info("Update Category Settings:" + json);

            UserTrackService.addUserTrack("UPDATE_CATEGORY", "Update Category Settings", json);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /*
     * Add data before call TAPI
     */
    @Before(value = "execution(* bdna.ux.service.TAPIService.*(..)) && args(reqPara)", argNames = "reqPara")
    public void beforeCallTAPI(HttpDataModel reqPara) {
        try {
            logger.info("Call TAPI: " + reqPara.getUrl());
            
            // if action is not GET, means need record the data.
            if(reqPara.getAction().isEmpty() || reqPara.getAction().length() <= 0 || reqPara.getAction().toUpperCase().startsWith("GET")){
                return;
            }
            UserTrackService.addUserTrack(reqPara.getAction(), reqPara.getComment(), reqPara.getData());
        } catch (Exception e) {
            logger.error(e);
        }
    }
}
