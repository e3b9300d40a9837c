/*
 * Publishes a "BrokerCount" gauge, registered when the object is built, that reads the list of
 * registered brokers from ZooKeeper on each sample and reports its size.
 */
package kafka.om

import com.yammer.metrics.core.Gauge
import kafka.log.LogManager
import kafka.utils.Logging
import kafka.zk.KafkaZkClient
import org.apache.kafka.server.metrics.KafkaMetricsGroup

class MetricBrokerInfo(val zkClient: KafkaZkClient, val logManager: LogManager) extends Logging {

  private val metricsGroup = new KafkaMetricsGroup(this.getClass)

  //BrokerCount
  metricsGroup.newGauge("BrokerCount", new Gauge[Int] {
    def value(): Int = {
      getBrokerCount()
    }
  })

  /**
    * Get Broker Count
    *
    * @return BrokerCount
    */
  def getBrokerCount(): Int = {
    // Any Throwable is logged and turned into 0, so a gauge read never throws, and 0 can mean
    // either a failed lookup or an empty cluster.
    try {
      val brokerIds = zkClient.getAllBrokersInCluster
      debug("Metric broker count is : " + brokerIds.size + brokerIds.mkString("[", ",", "]"))
      brokerIds.size
    }
    catch {
      case e: Throwable =>
        error("Error in get broker count from ZooKeeper : " + e)
        0
    }
  }
}
