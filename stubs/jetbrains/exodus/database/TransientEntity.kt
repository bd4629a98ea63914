// Stand-in for the store's transaction-bound entity; the in-memory store's entities are all of this kind.
package jetbrains.exodus.database

import jetbrains.exodus.entitystore.Entity

interface TransientEntity : Entity
