/*
 * Builds fixed usage texts for a set of Kafka command-line scripts and a lookup table from an
 * option name to the matching text. Each usage string starts with the same header and separator,
 * then holds one or more example invocations, and each block ends with the separator. All values
 * are computed once, in textual order, when the object is first accessed. The table is filled
 * last, so every text it refers to already exists when it is stored.
 */
package kafka.om

import scala.collection.mutable.HashMap
/**
 * Each usage value follows the same shape: commandPrefix, then the body, then divideLine. Printed,
 * it reads as a header line, a dash line, the commands, and a closing dash line.
 */
object CommandLineHelper {
  /**
   * The separator starts and ends with a newline, so the dashes always sit on their own line. For
   * example, "Command Usage:" + divideLine prints the header, then the dashes, then the next text
   * on a fresh line.
   */
  val divideLine = "\n-----------------------------------------------------\n"
  /**
   * Must stay declared above every usage value. Object vals initialize top to bottom, so a usage
   * value placed above it would read null here instead of the header.
   */
  val commandPrefix = "Command Usage:" + divideLine
  /**
   * Single-command texts use a two-space indent and a single invocation line, with no subcommand
   * label.
   */
  val producerUsage: String = commandPrefix + "  kafka-console-producer.sh --broker-list <IP1:PORT, IP2:PORT,...> --topic <topic name> --producer.config <config file> " + divideLine

  val consumerUsage: String = commandPrefix + "  kafka-console-consumer.sh --topic <topic name> --bootstrap-server <IP1:PORT, IP2:PORT,...> --consumer.config <config file>" + divideLine

  val consumerPerfTestUsage: String = commandPrefix + "  kafka-consumer-perf-test.sh --group <group id> --topic <topic name> --messages <Long: count> --broker-list <IP1:PORT, IP2:PORT,...> --consumer.config <config file>" + divideLine
  val mirrorMakerUsage: String = commandPrefix +
    "  kafka-mirror-maker.sh --consumer.config <config file> --producer.config <config file> --whitelist <Java regex (String)>" +
    divideLine
  /**
   * Holds a deprecation note plus two alternative invocations: one by connect string and one by
   * bootstrap server with an admin config. They are joined by "\n" rather than divideLine, so they
   * print as one block.
   */
  val preferredReplicaElectionUsage: String = commandPrefix +
    "This tool is deprecated. Please use kafka-leader-election tool. Tracking issue: KAFKA-8405 \n " +
    " kafka-preferred-replica-election.sh --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --path-to-json-file < file name>\n" +
    "  kafka-preferred-replica-election.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --admin.config " +
    "<config file> --path-to-json-file < file name>" +
    divideLine

  /**
   * Multi-command texts give each subcommand a label ending in a colon, then a newline and a
   * five-space indent. Subcommands are separated by divideLine; here these are generate, execute
   * and verify.
   */
  val reassignPatitionsUsage: String = commandPrefix +
    " generate:\n     kafka-reassign-partitions.sh --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --topics-to-move-json-file <topics to reassign json file path> --broker-list <broker list in the form of \"0,1,2\"> --generate" +
    divideLine +
    " execute:\n     kafka-reassign-partitions.sh --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --reassignment-json-file <manual assignment json file path> --execute" +
    divideLine +
    " verify:\n     kafka-reassign-partitions.sh --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --reassignment-json-file <manual assignment json file path> --verify" +
    divideLine

  /**
   * One invocation, using the same two-space single-command layout as the producer text.
   */
  val replicaVerificationUsage: String = commandPrefix +
    "  kafka-replica-verification.sh --broker-list <IP1:PORT, IP2:PORT,...> --consumer.config <config file>" +
    divideLine
  /**
   * Five blocks: create, delete, alter, list and describe. Inside a block, alternative forms are
   * split by "\n", and blocks are split by divideLine. Alter has one form; the other four each
   * show a connect-string form and a bootstrap-server form.
   */
  val topicsUsage: String = commandPrefix +
    " create:\n     kafka-topics.sh --create --topic <topic name> --partitions <Integer: the number of partitions> --replication-factor <Integer: replication factor> --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka>\n" +
    "     kafka-topics.sh --create --topic <topic name> --partitions <Integer: the number of partitions> --replication-factor <Integer: replication factor> --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file>" +
    divideLine +
    " delete:\n     kafka-topics.sh --delete --topic <topic name> --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka>\n" +
    "     kafka-topics.sh --delete --topic <topic name> --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file>" +
    divideLine +
    " alter:\n     kafka-topics.sh --alter --topic <topic name> --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --config <name=value>" +
    divideLine +
    " list:\n     kafka-topics.sh --list --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka>\n" +
    "     kafka-topics.sh --list --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file>" +
    divideLine +
    " describe:\n     kafka-topics.sh --describe --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka>\n" +
    "     kafka-topics.sh --describe --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file>" +
    divideLine
  /**
   * Three blocks. The producer and consumer blocks each hold four lines, and a blank line ("\n\n")
   * separates the literal-name forms from the ones using "--resource-pattern-type prefixed".
   */
  val aclsUsage: String = commandPrefix +
    " View the permission control list of a topic:\n     kafka-acls.sh --authorizer-properties zookeeper.connect=<ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --list --topic <topic name>\n" +
    "     kafka-acls.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file> --list --topic <topic name>" +
    divideLine +
    " Add or remove Producer permissions to a user:\n" +
    "     kafka-acls.sh --authorizer-properties zookeeper.connect=<ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --add <or --remove> --allow-principal User:<user name> --producer --topic <topic name>\n" +
    "     kafka-acls.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file> --add <or --remove> --allow-principal User:<user name> --producer --topic <topic name>\n\n" +
    "     kafka-acls.sh --authorizer-properties zookeeper.connect=<ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --add <or --remove> --allow-principal User:<user name> --producer --topic <topic name> --resource-pattern-type prefixed\n" +
    "     kafka-acls.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file> --add <or --remove> --allow-principal User:<user name> --producer --topic <topic name> --resource-pattern-type prefixed" +
    divideLine +
    " Add or remove Consumer permissions to a user:\n" +
    "     kafka-acls.sh --authorizer-properties zookeeper.connect=<ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --add <or --remove> --allow-principal User:<user name> --consumer --topic <topic name> --group <consumer group name>\n" +
    "     kafka-acls.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file> --add <or --remove> --allow-principal User:<user name> --consumer --topic <topic name> --group <consumer group name>\n\n" +
    "     kafka-acls.sh --authorizer-properties zookeeper.connect=<ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --add <or --remove> --allow-principal User:<user name> --consumer --topic <topic name> --group <consumer group name> --resource-pattern-type prefixed\n" +
    "     kafka-acls.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file> --add <or --remove> --allow-principal User:<user name> --consumer --topic <topic name> --group <consumer group name> --resource-pattern-type prefixed" +
    divideLine
  /**
   * Two blocks, update and view, each with two forms. Here the newline opens the second line
   * instead of ending the first, which prints the same as the layout used elsewhere.
   */
  val configUsage: String = commandPrefix +
    " Update the configuration properties:\n" +
    "     kafka-configs.sh --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --alter --add-config <The KV pair of the configuration attributes to be added, like k1 = v1, k2 = v2,...> --entity-name <topic name or client id> --entity-type <topics or clients>" +
    "\n     kafka-configs.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --alter --add-config <The KV pair of the configuration attributes to be added, like k1 = v1, k2 = v2,...> --entity-name <topic name or client id> --entity-type <topics or clients> --command-config <config file>" +
    divideLine +
    " View the configuration properties:\n" +
    "     kafka-configs.sh --zookeeper <ZK_IP1:ZK_PORT,ZK_IP2:ZK_PORT,.../kafka> --describe --entity-name <topic name or client id> --entity-type <topics or clients>" +
    "\n     kafka-configs.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --describe --entity-name <topic name or client id> --entity-type <topics or clients> --command-config <config file>" +
    divideLine
  /**
   * Only list and describe are shown, and both use the bootstrap-server form with a command
   * config.
   */
  val consumerGroupUsage: String = commandPrefix +
    " list:\n     kafka-consumer-groups.sh --list --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file>" +
    divideLine +
    " describe:\n     kafka-consumer-groups.sh --describe --bootstrap-server <IP1:PORT, IP2:PORT,...> --group <group name> --command-config <config file>" +
    divideLine
  /**
   * A single bootstrap-server invocation driven by an offset JSON file.
   */
  val deleteRecordUsage: String = commandPrefix +
    "  kafka-delete-records.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --offset-json-file <offset json file path> --command-config <config file>" +
    divideLine
  /**
   * Four blocks: create, describe, renew (labelled "renewer") and expire. Renew and expire both
   * take the token's HMAC.
   */
  val delegationTokensUsage: String = commandPrefix +
    " create:\n     kafka-delegation-tokens.sh --create --bootstrap-server <IP1:PORT, IP2:PORT,...> --max-life-time-period <Long: max life period in milliseconds> --command-config <config file>  --renewer-principal User:<user name> " +
    divideLine +
    " describe:\n     kafka-delegation-tokens.sh --describe --bootstrap-server <IP1:PORT, IP2:PORT,...> --command-config <config file> --owner-principal User:<user name>" +
    divideLine +
    " renewer:\n     kafka-delegation-tokens.sh --renew --bootstrap-server <IP1:PORT, IP2:PORT,...> --renew-time-period <Long: renew time period in milliseconds> --command-config <config file> --hmac <String: HMAC of the delegation token>" +
    divideLine +
    " expire:\n     kafka-delegation-tokens.sh --expire --bootstrap-server <IP1:PORT, IP2:PORT,...> --expiry-time-period <Long: expiry time period in milliseconds> --command-config <config file> --hmac <String: HMAC of the delegation token>" +
    divideLine
  /**
   * Describes log directories for the topics given in --topic-list.
   */
  val logDirsUsage: String = commandPrefix +
    "  kafka-log-dirs.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --describe --topic-list <topic name> --command-config <config file>" +
    divideLine
  /**
   * Its "--path-to-json-file" option also appears in the preferred replica election text. The
   * table below ties that key to the preferred election text, not to this one.
   */
  val kafkaLeaderElectionUsage: String = commandPrefix +
    "  kafka-leader-election.sh --bootstrap-server <IP1:PORT, IP2:PORT,...> --election-type <[PREFERRED,UNCLEAN]> --path-to-json-file < file name> -admin.config <config file>" +
    divideLine

  // Maps an option characteristic of a tool to that tool's usage text
  var allHelper = new HashMap[String, String]
  // These puts run in the object's initializer after every usage value above, so none of them
  // stores a null. The table ends with 15 distinct keys, one per usage value, and no put
  // overwrites another.
  allHelper.put("max-memory-bytes", producerUsage)
  allHelper.put("from-beginning", consumerUsage)
  allHelper.put("from-latest", consumerPerfTestUsage)
  allHelper.put("num.streams", mirrorMakerUsage)
  // This is the one key that appears in two usage texts. A lookup returns only the preferred
  // replica election text.
  allHelper.put("path-to-json-file", preferredReplicaElectionUsage)
  allHelper.put("reassignment-json-file", reassignPatitionsUsage)
  allHelper.put("report-interval-ms", replicaVerificationUsage)
  // A key need not appear in the text it maps to: "shift-by" is absent from the consumer group
  // text, as "max-memory-bytes" is from the producer text.
  allHelper.put("shift-by", consumerGroupUsage)
  allHelper.put("authorizer-properties", aclsUsage)
  allHelper.put("add-config", configUsage)
  // Keys are matched exactly, as plain option names without leading dashes. A get for
  // "--replication-factor" or "Replication-Factor" returns None.
  allHelper.put("replication-factor", topicsUsage)
  allHelper.put("offset-json-file", deleteRecordUsage)
  allHelper.put("hmac", delegationTokensUsage)
  allHelper.put("topic-list", logDirsUsage)
  // The last entry links "election-type" to the leader election text, so each usage value defined
  // above is reachable through exactly one key.
  allHelper.put("election-type", kafkaLeaderElectionUsage)
}
