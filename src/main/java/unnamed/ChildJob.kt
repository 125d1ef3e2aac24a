package unnamed

/**
 * Job marker type with no members beyond Job.
 */
interface ChildJob : Job {

}
