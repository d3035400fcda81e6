-- The two tables that HealthQueryClickhouseImpl reads, under their default names.
-- Replace {clusterName} with the cluster's name (the system property clusterName) before running.
CREATE TABLE IF NOT EXISTS {clusterName}_apm_nodehealth_target
(
    appName String,
    instanceId String,
    xAxis String,
    timestamp Int64,
    nodeHealthLevel Int32,
    healthtrace Nullable(String),
    worstIndicator Nullable(String),
    indicator_level Map(String, String),
    indicator_desc Map(String, String),
    _insert_time DateTime DEFAULT now()
) ENGINE = MergeTree ORDER BY (appName, instanceId, timestamp);

CREATE TABLE IF NOT EXISTS {clusterName}_apm_assistdiagnose_target
(
    appName String,
    instanceId String,
    xAxis String,
    timestamp Int64,
    assistType String,
    message String,
    _insert_time DateTime DEFAULT now()
) ENGINE = MergeTree ORDER BY (instanceId, timestamp);
