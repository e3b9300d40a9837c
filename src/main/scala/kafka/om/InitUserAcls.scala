/*
 * Command-line tool that writes default Kafka allow-ACLs for two role groups into ZooKeeper. main
 * reads four arguments and two system properties. It first makes sure the chroot znode exists,
 * using a client on the bare connect string. It then opens a second client on the full chrooted
 * path, creates the ACL paths and, for each resource pattern, merges the new entries into the
 * stored ACLs with version-checked writes. The shared kafkaZkClient field is assigned in main and
 * closed in its finally block.
 */
package kafka.om

import kafka.security.authorizer.AclEntry
import kafka.utils.Logging
import kafka.zk.KafkaZkClient
import org.apache.kafka.common.acl.{AccessControlEntry, AclOperation, AclPermissionType}
import org.apache.kafka.common.resource.{PatternType, ResourcePattern, ResourceType}
import org.apache.kafka.common.security.auth.KafkaPrincipal
import org.apache.kafka.common.utils.SecurityUtils

import scala.collection.mutable

object InitUserAcls extends Logging {
  val argsCount: Int = 4
  val KAFKA_NORMAL_USER_GROUP = "kafka"
  val KAFKA_SUPER_USER_GROUP = "kafkasuperuser"
  val maxUpdateRetries = 5

  /**
   * Null until main assigns it; main's finally block checks for null before closing.
   */
  var kafkaZkClient: KafkaZkClient = null

  def main(args: Array[String]): Unit = {
    val (zkConnect, zkSessionTimeoutMs, zkConnectionTimeoutMs,
    zkEnableSecureAcls, clusterRank, serviceRank) = parseArgs(args)
    val aclMap = initAclMap()
    // Must run before the chrooted client below is used, because that client's paths sit under the
    // root this call creates.
    createRootZnodeIfNotExist(zkConnect, zkSessionTimeoutMs, zkConnectionTimeoutMs, zkEnableSecureAcls)
    kafkaZkClient = OmUtil.initKafkaZkClient(zkConnect, zkEnableSecureAcls, zkSessionTimeoutMs, zkConnectionTimeoutMs)
    try {
      // Creates the ACL parent znodes before any per-resource writes.
      kafkaZkClient.createAclPaths
      for ((resource, aclInfo) <- aclMap) {
        val acls = initAcls(aclInfo, clusterRank, serviceRank)
        tryUpdateAcls(kafkaZkClient, resource, acls)
      }
    }
    finally {
      if (kafkaZkClient != null)
        kafkaZkClient.close()
    }
  }

  private def createRootZnodeIfNotExist(zkConnect: String,
                                zkSessionTimeoutMs: Int,
                                zkConnectionTimeoutMs: Int,
                                zkEnableSecureAcls: Boolean): Unit = {
    // Expects exactly one chroot segment: "zk1:2181/kafka" gives host "zk1:2181" and root
    // "/kafka". "zk1:2181" alone, or "zk1:2181/a/b", splits into 1 or 3 parts and throws.
    val splitedZkUrl: Array[String] = zkConnect.split("/")
    if(splitedZkUrl.length != 2) {
      throw new Exception("Please check zkUrl: " + zkConnect + ".")
    }
    val zkUrl: String = splitedZkUrl(0)
    val root: String = "/" + splitedZkUrl(1)
    var zkClient: KafkaZkClient = null
    try {
      zkClient = OmUtil.initKafkaZkClient(zkUrl, zkEnableSecureAcls, zkSessionTimeoutMs, zkConnectionTimeoutMs)
      val isRootExist = zkClient.pathExists(root)
      info("Kafka root zNode exist " + isRootExist + ".")
      if(!isRootExist) {
        zkClient.createRecursive(root)
        info("Succeed to create kafka root zNode " + root)
      }
    } catch {
      case e: Throwable =>
        if(zkClient != null) {
          zkClient.close
        }
        throw e
    }
    // Closes on the success path; the catch block closes on failure before rethrowing.
    zkClient.close
  }

  private def tryUpdateAcls(kafkaZkClient: KafkaZkClient, resource: ResourcePattern, acls: Set[AclEntry]): Unit = {
    var currentVersionedAcls = kafkaZkClient.getVersionedAclsForResource(resource)
    var newVersionedAcls: kafka.security.authorizer.AclAuthorizer.VersionedAcls = null
    var updateComplete = false
    var retries = 0
    // The counter is checked with <=, so there are at most six write attempts: the first try plus
    // five retries.
    while (!updateComplete && retries <= maxUpdateRetries) {
      // Appends the new entries to the stored set. Entries that are already present collapse, so
      // running the tool again adds nothing.
      val newAcls = currentVersionedAcls.acls ++ acls.toBuffer
      val (updateSucceeded, updateVersion) =
        // If the node exists, the write succeeds only if the znode version still matches the one
        // read. If it does not exist, the node is created only when it is still absent.
        if (currentVersionedAcls.exists) {
          info(s"Update acls for $resource with $newAcls.")
          kafkaZkClient.conditionalSetAclsForResource(resource, newAcls, currentVersionedAcls.zkVersion)
        } else {
          info(s"Create acls path for $resource with $newAcls.")
          kafkaZkClient.createAclsForResourceIfNotExists(resource, newAcls)
        }

      if (!updateSucceeded) {
        info(s"Failed to update ACLs for $resource. Used version ${currentVersionedAcls.zkVersion}. Reading data and retrying update.")
        // After a lost race, waits three seconds and then rereads the data and version before
        // merging again.
        Thread.sleep(3000)
        currentVersionedAcls = kafkaZkClient.getVersionedAclsForResource(resource)
        retries += 1
      } else {
        newVersionedAcls = new kafka.security.authorizer.AclAuthorizer.VersionedAcls(newAcls, updateVersion)
        updateComplete = updateSucceeded
      }
    }

    if (!updateComplete)
      throw new IllegalStateException(s"Failed to update ACLs for $resource after $maxUpdateRetries retries.")
    // Compares the written set with the last read set. If every entry was already stored, they are
    // equal and no change notification is written.
    if (newVersionedAcls.acls != currentVersionedAcls.acls) {
      info("Create Acl Change Notification.")
      kafkaZkClient.createAclChangeNotification(resource)
    }
  }

  private def initAcls(aclConfigs: Map[String, Set[AclOperation]],
                       clusterRank: String,
                       serviceRank: String): Set[AclEntry] = {
    val acls = new mutable.HashSet[AclEntry]
    // map is used only for its side effect of filling the mutable set.
    aclConfigs.toSeq.map { case (user, opetations) =>
      // Builds the name by plain concatenation. For example, clusterRank "c1", user "kafka" and an
      // empty serviceRank give principal "Role:c1kafka".
      val userName = clusterRank + user + serviceRank
      val principal: KafkaPrincipal = SecurityUtils.parseKafkaPrincipal("Role:" + userName)
      acls ++= getAcl(principal, opetations)
    }
    acls.toSet
  }

  private def getAcl(principal: KafkaPrincipal, operations: Set[AclOperation]): Set[AclEntry] = {
    operations.map { operation =>
      // Host "*" lets the grant apply from any host.
      val accessControlEntry = new AccessControlEntry(principal.toString, "*", operation, AclPermissionType.ALLOW)
      new AclEntry(accessControlEntry)
    }
  }

  private def initAclMap(): Map[ResourcePattern, Map[String, Set[AclOperation]]] = {
    val clusterResourcePattern = new ResourcePattern(ResourceType.CLUSTER, "kafka-cluster", PatternType.LITERAL)
    val topicResourcePattern = new ResourcePattern(ResourceType.TOPIC, "*", PatternType.LITERAL)
    val groupResourcePattern = new ResourcePattern(ResourceType.GROUP, "*", PatternType.LITERAL)
    val delegationTokenResourcePattern = new ResourcePattern(ResourceType.DELEGATION_TOKEN, "*", PatternType.LITERAL)
    val transactionResourcePattern = new ResourcePattern(ResourceType.TRANSACTIONAL_ID, "*", PatternType.LITERAL)

    // In every resource type the super-user group gets a superset of the normal group's
    // operations. Write and read rights go only to the super-user group.
    Map(
      clusterResourcePattern -> Map(
        KAFKA_SUPER_USER_GROUP -> Set(AclOperation.IDEMPOTENT_WRITE, AclOperation.DESCRIBE, AclOperation.DESCRIBE_CONFIGS),
        KAFKA_NORMAL_USER_GROUP -> Set(AclOperation.DESCRIBE, AclOperation.DESCRIBE_CONFIGS)
      ),
      topicResourcePattern -> Map(
        KAFKA_SUPER_USER_GROUP -> Set(AclOperation.WRITE, AclOperation.READ, AclOperation.DESCRIBE, AclOperation.DESCRIBE_CONFIGS),
        KAFKA_NORMAL_USER_GROUP -> Set(AclOperation.DESCRIBE, AclOperation.DESCRIBE_CONFIGS)
      ),
      groupResourcePattern -> Map(
        KAFKA_SUPER_USER_GROUP -> Set(AclOperation.READ, AclOperation.DESCRIBE),
        KAFKA_NORMAL_USER_GROUP -> Set(AclOperation.DESCRIBE)
      ),
      delegationTokenResourcePattern -> Map(
        KAFKA_SUPER_USER_GROUP -> Set(AclOperation.DESCRIBE),
        KAFKA_NORMAL_USER_GROUP -> Set(AclOperation.DESCRIBE)
      ),
      transactionResourcePattern -> Map(
        KAFKA_SUPER_USER_GROUP -> Set(AclOperation.WRITE, AclOperation.DESCRIBE),
        KAFKA_NORMAL_USER_GROUP -> Set(AclOperation.DESCRIBE)
      )
    )
  }

  private def parseArgs(args: Array[String]): (String, Int, Int, Boolean, String, String) = {
    // A wrong count is only logged. Fewer than four arguments then fail at the indexing below, and
    // extra arguments are ignored.
    if (args.length != argsCount) {
      error("Fail to init default user group acls. " +
        "For args cnt " + args.length + " is not equal to " + argsCount)
    }

    val zkConnect = args(0)
    // Non-numeric timeouts throw NumberFormatException. args(3) must be "true" or "false" in any
    // case, or toBoolean throws.
    val zkSessionTimeoutMs = args(1).toInt
    val zkConnectionTimeoutMs = args(2).toInt
    val zkEnableSecureAcls = args(3).toBoolean
    // Both ranks default to the empty string, so the principal is then just the group name.
    val clusterRank = System.getProperty("kafkaClusterRank", "")
    val serviceRank = System.getProperty("kafkaServiceRank", "")

    (zkConnect, zkSessionTimeoutMs, zkConnectionTimeoutMs, zkEnableSecureAcls,
      clusterRank, serviceRank)
  }
}
