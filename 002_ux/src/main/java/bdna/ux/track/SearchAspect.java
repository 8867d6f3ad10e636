/*
 * Before each execution of SearchService.query, with any arguments, Spring runs this AspectJ
 * advice, which prints a message to standard output and logs it to the UX logger.
 */
package bdna.ux.track;

import org.apache.log4j.Logger;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class SearchAspect {
    protected static Logger logger = Logger.getLogger("UX");

    @Pointcut("execution(* bdna.ux.service.SearchService.query(..))")
    public void searchTrack() {
    }

    @Before("searchTrack()")
    public void before() {
        System.out.println("Before search start...");
        logger.info("Before search start...");
    }
}
