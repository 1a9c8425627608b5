/*
 * Binds a RequestTask to an HttpSession by passing both to SessionBoundRequest's constructor.
 */
package app.session;

/** Represents a request */
public class SessionRequest extends app.request.SessionBoundRequest{
   public SessionRequest(app.http.HttpSession session, app.task.RequestTask request){
       super(session, request);
   }


}
