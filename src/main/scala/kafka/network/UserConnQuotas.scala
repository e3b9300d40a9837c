/*
 * Tracks how many connections each principal holds and checks that count against a per-user limit.
 * The limit comes from an override map, or from a default when the principal has no override.
 * Counts live in a mutable map that callers lock on directly, while both limits sit in volatile
 * fields that the update methods replace whole. inc raises a count and throws once it passes the
 * limit, and dec lowers it, removing the entry when it reaches zero. A gauge publishes a JSON
 * snapshot of every counted user together with that user's limit.
 */
package kafka.network

import com.yammer.metrics.core.Gauge
import kafka.server.KafkaConfig
import kafka.utils.{Json, Logging}
import org.apache.kafka.common.utils.Time
import org.apache.kafka.server.metrics.KafkaMetricsGroup

import scala.collection.Map
import scala.collection.mutable

/**
  * UserConnQuotas allows defining quotas for user connections.
  * User connection quotas may be broker-wide.
  *
  * @param config             KafkaConfig instance
  */
class UserConnQuotas(config: KafkaConfig, time: Time) extends Logging {
  /**
   * Fallback limit for any principal missing from the overrides.
   */
  @volatile private var defaultMaxConnectionsPerUser: Int = config.maxConnectionsPerUser
  @volatile private var maxConnectionsPerUserOverrides: Map[String, Int] = config.maxConnectionsPerUserOverrides
  /**
   * Count lookups and updates synchronize on this map itself.
   */
  @volatile var userConnCount = mutable.Map[String, Int]()
  private val metricsGroup = new KafkaMetricsGroup(this.getClass)
  // The gauge rebuilds the JSON snapshot on each read.
  metricsGroup.newGauge("userConnection", new Gauge[String] {
    def value = {
      getAllUserConnection()
    }
  })

  // get all user connection for metrics
  def getAllUserConnection(): String = {
    var userMetrics = List[Map[String, String]]()
    // When the map is empty, the lock is skipped and the JSON holds an empty list.
    if (userConnCount.nonEmpty) userConnCount synchronized {
      for (user <- userConnCount.keys) {
        val curConn = userConnCount(user)
        // Example: a user with 3 connections and an override of 5 yields curConnNum "3" and
        // maxConnNum "5".
        val curUsrMaxConn = maxConnectionsPerUserOverrides.get(user) match {
          case Some(userMax) => userMax
          case _ => defaultMaxConnectionsPerUser
        }
        userMetrics = userMetrics :+ Map("user" -> user, "curConnNum" -> curConn.toString, "maxConnNum" -> curUsrMaxConn.toString)
      }
    }
    debug(s"Current user connections: ${Json.legacyEncodeAsString(Map("userConnection" -> userMetrics))}.")
    Json.legacyEncodeAsString(Map("userConnection" -> userMetrics))
  }

  // get connection num by principal
  def get(principal: String): Int = {
    userConnCount synchronized {
      userConnCount.getOrElse(principal, 0)
    }
  }

  // check if user max connection limit feature is enabled
  def isUseMaxConnLimitEnabled(): Boolean = {
    config.userConnectionLimitEnable
  }

  // inc connection
  def inc(principal: String): Unit = {
    // The limit is resolved before the lock is taken, so an update running at the same time may
    // apply either the old or the new value.
    val userMaxConnNum: Int = maxConnectionsPerUserOverrides.get(principal) match {
      case Some(userMax) => userMax
      case _ => defaultMaxConnectionsPerUser
    }

    userConnCount synchronized {
      val count = userConnCount.getOrElse(principal, 0)
      // The new count is stored before the check, so a rejected attempt stays counted. Example:
      // with a limit of 2 and 2 connections held, 3 is stored, 3 > 2 throws, and the exception
      // receives 2.
      userConnCount.put(principal, count + 1)
      debug(s"Increase principal ${principal} connectNum from ${count} to ${userConnCount.get(principal).get}, " +
        s"current connMap ${userConnCount.mkString("[", ",", "]")}, " +
        s"defaultMaxConnectionsPerUser: ${defaultMaxConnectionsPerUser}, " +
        s"maxConnectionsPerUserOverrides: ${maxConnectionsPerUserOverrides.mkString(",")}.")

      if (count + 1 > userMaxConnNum) {
        info(s"Current principal ${principal} connectNum ${count + 1} is larger than broker maxConn:{$userMaxConnNum}.")
        throw new TooManyUserConnectionsException(principal, count)
      }
    }
  }

  // dec connection
  def dec(principal: String): Unit = {
    // whitelisted users are not subject to the connection limit
    if (isUseMaxConnLimitEnabled() && !isWhitelistUser(principal)) {
      userConnCount synchronized {
        // A missing principal defaults to 1, so it falls into the remove branch and never goes
        // negative.
        val count = userConnCount.getOrElse(principal, 1)
        debug(s"Current principal ${principal}, current connectNum ${count}, try to decrease connection.")
        // The entry is removed instead of kept at zero, so the snapshot lists only principals with
        // open connections.
        if (count == 1) {
          userConnCount.remove(principal)
          debug(s"Remove ${principal} from userConnCount.")
        } else {
          userConnCount.put(principal, count - 1)
          debug(s"Decrease principal ${principal} connectNum from $count to ${count - 1}, ${userConnCount.mkString(",")}")
        }
      }
    }
  }

  /**
    * Update the default maximum allowed connections per-user
    */
  private[network] def updateMaxConnectionsPerUser(maxConnectionsPerUser: Int): Unit = {
    this.defaultMaxConnectionsPerUser = maxConnectionsPerUser
  }

  /**
    * Update the maximum allowed connections per user overrides
    */
  private[network] def updateMaxConnectionsPerUserOverride(overrideQuotas: scala.collection.Map[String, Int]): Unit = {
    maxConnectionsPerUserOverrides = overrideQuotas.map{case (principal, count) => (principal, count)}
  }

  def isWhitelistUser(principal: String) : Boolean = {
    // The principal is upper-cased before the lookup, so only upper-case whitelist entries can
    // match.
    config.userConnectionLimitWhiteList.contains(principal.toUpperCase())
  }
}
