/*
 * Runs a Transactor transaction whose block calls perform on its scope.
 */
package datastore

suspend fun runTransaction(transactor: Transactor): Any? =
    transactor.transaction { scope, _ ->
        scope.perform()
    }
