package app.telriren.core

// Does nothing; calling it only requires a non-null receiver
fun Any.checkReceiver() {
}

// Turns a when statement into an expression, so the compiler checks it covers every case
val <T> T.exhaustive: T
    get() = this

fun <T> select(condition: Boolean, ifTrue: T, ifFalse: T): T = if (condition) ifTrue else ifFalse
