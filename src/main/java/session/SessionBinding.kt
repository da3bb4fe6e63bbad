package session

/**
 * The work that runs while an activity shows the app: started on resume, stopped on pause.
 */
interface SessionBinding {
    fun resume()
    fun pause()
}
