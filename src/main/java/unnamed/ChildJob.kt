/*
 * Marker interface that extends the coroutines Job type and adds nothing.
 */
package unnamed

import kotlinx.coroutines.Job

interface ChildJob : Job {

}
