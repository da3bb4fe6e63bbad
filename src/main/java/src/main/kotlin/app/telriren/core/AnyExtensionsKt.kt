package app.telriren.core

// Does nothing; calling it only requires a non-null receiver
fun Any.checkReceiver() {
}
