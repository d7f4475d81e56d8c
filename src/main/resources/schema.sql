-- MariaDB schema of the appsvcs database: only the tables and columns the code reads or writes.
-- Re-runnable: mysql -uroot appsvcs < src/main/resources/schema.sql
-- Each area appends its own tables in a section headed by a comment naming the area.

-- ---------------------------------------------------------------------------------------------
-- data (configuration, entity ids, data sources)
-- ---------------------------------------------------------------------------------------------

-- Properties overriding the application's settings: plain names (DatabaseConfigAccessor reads the
-- names it watches) and per-domain names "<property>_domain-id-<domainId>" (EntityUtil).
CREATE TABLE IF NOT EXISTS vcc_config (
    ID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    property_name VARCHAR(255) NOT NULL,
    property_value TEXT,
    KEY vcc_config_name (property_name)
);

-- Entity id blocks (EntityIdFactory): one row per id name holding the next free id. The main
-- catalog uses "id"; a partition of a customer catalog uses "partition_<tenantId>_id".
CREATE TABLE IF NOT EXISTS id (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    id BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS partition_1_id (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    id BIGINT NOT NULL
);

-- Where an SCC tenant's data lives (SCCDataSourceManager, loadSCCTenantDataSourceQuery): a NULL
-- server cluster means the main database.
CREATE TABLE IF NOT EXISTS scc_tenants (
    tenant_id BIGINT NOT NULL PRIMARY KEY,
    server_cluster_id BIGINT NULL,
    schema_name VARCHAR(64) NULL
);

-- Customer databases and their flags (loadCustomerDBCharEncodingFlagQuery): the flag bit
-- ALLOW_UTF8_STORAGE decides the connection character set of a customer catalog.
CREATE TABLE IF NOT EXISTS customer_databases (
    data_source_name VARCHAR(64) NOT NULL,
    database_name VARCHAR(64) NOT NULL,
    flags BIGINT NOT NULL DEFAULT 0,
    PRIMARY KEY (data_source_name, database_name)
);

-- ===================================================================================
-- Area: security (SecurityService, VCCSecurityQueryHelper, caches, audit, CORS)
-- ===================================================================================
-- Orgs (domains): routing, customer DB, partition and company of each org
CREATE TABLE IF NOT EXISTS domains (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  role_name VARCHAR(64),
  partition_id BIGINT,
  company_id BIGINT,
  tenant_id BIGINT,
  account_id BIGINT,
  provider_id BIGINT,
  farm_id BIGINT,
  data_center_id BIGINT,
  data_source_name VARCHAR(255),
  database_name VARCHAR(255),
  host_id BIGINT,
  core_host VARCHAR(255),
  jms_host VARCHAR(255),
  provider_hosts VARCHAR(1024),
  customer_portal_url VARCHAR(1024),
  client_logs_ftp_server VARCHAR(255),
  domain_flags BIGINT NOT NULL DEFAULT 0,
  tenant_flags BIGINT NOT NULL DEFAULT 0,
  migration_time BIGINT NOT NULL DEFAULT 0,
  cloud_auth_uri VARCHAR(1024),
  cloud_service_uri VARCHAR(1024),
  domain_settings TEXT,
  sales_force_gateway_enabled TINYINT(1) NOT NULL DEFAULT 0,
  cold_transfer_timeout INT,
  cold_transfer_action_on_timeout INT,
  cold_transfer_agent_can_set_settings TINYINT(1)
);
CREATE TABLE IF NOT EXISTS data_centers (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS data_center_api_urls (
  data_center_id BIGINT NOT NULL,
  host VARCHAR(1024) NOT NULL
);
-- Route keys of each farm's clusters, sent to clients as cookies (the farm's version is in farms)
CREATE TABLE IF NOT EXISTS farm_routes (
  farm_id BIGINT NOT NULL PRIMARY KEY,
  api_route_key VARCHAR(255),
  ui_route_key VARCHAR(255),
  stream_route_key VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS users (
  id BIGINT NOT NULL PRIMARY KEY,
  domain_id BIGINT NOT NULL,
  username VARCHAR(255) NOT NULL UNIQUE,
  password VARCHAR(255),
  first_name VARCHAR(255),
  last_name VARCHAR(255),
  email VARCHAR(255),
  time_zone VARCHAR(64),
  failed_login_count INT NOT NULL DEFAULT 0,
  pwd_set_time BIGINT NOT NULL DEFAULT 0,
  pwd_expiration_days BIGINT NOT NULL DEFAULT 0,
  super_user_id BIGINT,
  saml_federation_id VARCHAR(255),
  vcc_flags BIGINT,
  vcc_flags2 BIGINT,
  vcc_flags3 BIGINT,
  vcc_flags4 BIGINT,
  extents_flags BIGINT
);
CREATE TABLE IF NOT EXISTS user_roles (
  user_id BIGINT NOT NULL,
  name VARCHAR(64) NOT NULL
);
CREATE TABLE IF NOT EXISTS roles (
  id BIGINT NOT NULL PRIMARY KEY,
  domain_id BIGINT NOT NULL,
  name VARCHAR(64) NOT NULL,
  description VARCHAR(255),
  data_src VARCHAR(64),
  active VARCHAR(8)
);
-- SAML identity providers of each org
CREATE TABLE IF NOT EXISTS domain_sso_settings (
  id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  domain_id BIGINT NOT NULL,
  name VARCHAR(255),
  issuer_url VARCHAR(1024),
  valid_until VARCHAR(64),
  x509_certificate TEXT,
  post_binding_url VARCHAR(1024),
  redirect_binding_url VARCHAR(1024),
  name_id_format VARCHAR(255)
);
-- Launch tokens: customer portal tickets, reconnect tickets, SSO autologin tokens
CREATE TABLE IF NOT EXISTS user_launch_tokens (
  id VARCHAR(255) NOT NULL PRIMARY KEY,
  user_id BIGINT NOT NULL,
  domain_id BIGINT NOT NULL,
  software_name VARCHAR(255) NOT NULL,
  type INT NOT NULL,
  expiry BIGINT NOT NULL
);
CREATE TABLE IF NOT EXISTS domain_cloud_trusted_issuers (
  domain_id BIGINT NOT NULL,
  issuer VARCHAR(1024) NOT NULL
);
CREATE TABLE IF NOT EXISTS tenant_features (
  domain_id BIGINT NOT NULL,
  feature_id BIGINT NOT NULL,
  value INT NOT NULL DEFAULT 1
);
CREATE TABLE IF NOT EXISTS account_extents (
  account_id BIGINT NOT NULL PRIMARY KEY,
  extents_flags BIGINT NOT NULL DEFAULT 0,
  max_sf_agents INT NOT NULL DEFAULT 0,
  max_adt_agents INT NOT NULL DEFAULT 0,
  max_ns_agents INT NOT NULL DEFAULT 0,
  max_ora_agents INT NOT NULL DEFAULT 0,
  max_msdc_agents INT NOT NULL DEFAULT 0,
  max_zd_agents INT NOT NULL DEFAULT 0,
  max_video_agents INT NOT NULL DEFAULT 0,
  max_web_analytics_agents INT NOT NULL DEFAULT 0,
  max_clearview_dashboard_agents INT NOT NULL DEFAULT 0,
  max_sms_agents INT NOT NULL DEFAULT 0,
  max_social_agents INT NOT NULL DEFAULT 0,
  max_messaging_developer_users INT NOT NULL DEFAULT 0,
  country_code VARCHAR(8)
);
-- SCC tenants (chat), read by anonymous logins and the tenant settings cache
CREATE TABLE IF NOT EXISTS tenants (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  five9domainid BIGINT,
  five9accountid BIGINT,
  emailCustomField VARCHAR(255)
);
-- CORS origins allowed per org (domain_fk 0: every org)
CREATE TABLE IF NOT EXISTS cors_origin_whitelist (
  domain_fk BIGINT NOT NULL DEFAULT 0,
  origin VARCHAR(1024) NOT NULL
);
-- Kafka clusters of the audit events (type AUDIT per farm, FDS per data center); their members and
-- properties are in cluster_members and cluster_properties (subsystem AUDIT)
CREATE TABLE IF NOT EXISTS messaging_clusters (
  id BIGINT NOT NULL PRIMARY KEY,
  farm_id BIGINT,
  data_center_id BIGINT,
  type VARCHAR(16) NOT NULL
);
-- SCC users of a tenant (SecurityService loadUserByFive9UserIdQuery, SCC customer catalog)
CREATE TABLE IF NOT EXISTS scc_users (
  id BIGINT NOT NULL PRIMARY KEY,
  tenantId BIGINT NOT NULL,
  five9userId BIGINT,
  username VARCHAR(255),
  email VARCHAR(255),
  fname VARCHAR(255),
  lname VARCHAR(255),
  role INT,
  URLimage VARCHAR(1024),
  loginStatus BIGINT,
  showProfiles INT NOT NULL DEFAULT 0,
  accessToken VARCHAR(255),
  accessTokenTTL INT,
  chatWelcomeMessage VARCHAR(1024),
  chatTerminateMessage VARCHAR(1024)
);
-- Company properties (company 0 holds the defaults): client URL, login URL, cloud service base URL
CREATE TABLE IF NOT EXISTS company_properties (
  company_id BIGINT NOT NULL,
  name VARCHAR(255) NOT NULL,
  value VARCHAR(1024)
);

-- ===================================================================================
-- Area: base (media resources: NASMediaService, VccResourcesService)
-- ===================================================================================
-- NAS mounts, and which of them serve an org's resources, prompts and recordings (purpose
-- RESOURCE, PROMPT or RECORDING); mounts are tried in id order
CREATE TABLE IF NOT EXISTS nas (
  id BIGINT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  mount_point VARCHAR(1024) NOT NULL,
  datacenter_fk BIGINT
);
CREATE TABLE IF NOT EXISTS domain_nas (
  domain_fk BIGINT NOT NULL,
  nas_fk BIGINT NOT NULL,
  purpose VARCHAR(16) NOT NULL,
  PRIMARY KEY (domain_fk, nas_fk, purpose)
);
-- Custom resource files of an org (type: the resource type id; name of a language pack diff:
-- "<version>/<locale>"), stored under <mount>/user/resources/D<domain>/<type name>/
CREATE TABLE IF NOT EXISTS custom_resource (
  id BIGINT NOT NULL PRIMARY KEY,
  domain_fk BIGINT NOT NULL,
  name VARCHAR(255),
  filename VARCHAR(255) NOT NULL,
  type INT NOT NULL
);
-- A user's avatar and event sounds: ids of custom_resource rows
CREATE TABLE IF NOT EXISTS user_cust (
  id BIGINT NOT NULL PRIMARY KEY,
  avatar_file BIGINT,
  incoming_call_audio_file BIGINT,
  incoming_vm_audio_file BIGINT,
  reminder_audio_file BIGINT
);

-- ===================================================================================
-- Area: services (farm info and management, cluster members and properties, client-logging settings)
-- ===================================================================================
-- Farms, as listed by the management service and FarmInfoService.getFarm (state 'enabled' or 'disabled')
CREATE TABLE IF NOT EXISTS farms (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    version VARCHAR(64) NOT NULL,
    state VARCHAR(32)
);
-- Members of a cluster (FarmInfoService.getClusterMembers), state 'enabled' or 'disabled'
CREATE TABLE IF NOT EXISTS cluster_members (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    cluster_id BIGINT NOT NULL,
    data_center_id BIGINT,
    host VARCHAR(255) NOT NULL,
    port INT NOT NULL,
    state VARCHAR(32)
);
-- Properties of a cluster by subsystem (FarmInfoService.loadClusterProperties / getClusterProperty)
CREATE TABLE IF NOT EXISTS cluster_properties (
    cluster_id BIGINT NOT NULL,
    subsystem VARCHAR(64) NOT NULL,
    name VARCHAR(255) NOT NULL,
    value VARCHAR(4000),
    PRIMARY KEY (cluster_id, subsystem, name)
);
-- Third-party client logging (svc.settings): projects (global: no domain and no provider; per provider; per
-- domain) and the per-domain / per-user logging flag ('1' enabled, '0' disabled, '2' trace)
CREATE TABLE IF NOT EXISTS third_party_logging_projects (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    domain_id BIGINT,
    provider_id BIGINT,
    access_token VARCHAR(1024),
    client_proxy_url VARCHAR(1024)
);
CREATE TABLE IF NOT EXISTS domain_client_logging (
    domain_id BIGINT NOT NULL PRIMARY KEY,
    third_party_logging VARCHAR(16)
);
CREATE TABLE IF NOT EXISTS user_client_logging (
    user_id BIGINT NOT NULL PRIMARY KEY,
    third_party_logging VARCHAR(16)
);
-- ===================================================================================
-- messaging area (RabbitMQ)
-- ===================================================================================
-- RabbitMQ brokers of each farm, for events published to another farm (CrossFarmPublisher, rmqHostQuery)
CREATE TABLE IF NOT EXISTS farm_rabbitmq_hosts (
    farm_id BIGINT NOT NULL,
    host VARCHAR(255) NOT NULL,
    port INT NOT NULL,
    PRIMARY KEY (farm_id, host, port)
);

-- start: the feature-flag SDK key; the stand-in client reads its flags from features/flags.json
INSERT INTO vcc_config (property_name, property_value)
SELECT 'launch_darkly.sdk_key', 'local-file' FROM DUAL
WHERE NOT EXISTS (SELECT 1 FROM vcc_config WHERE property_name = 'launch_darkly.sdk_key');
