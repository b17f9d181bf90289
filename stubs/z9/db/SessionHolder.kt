// Stand-in for the host server's holder of the session a request runs in.
package z9.db

import org.hibernate.Session

class SessionHolder(val session: Session)
