-- Live-chat server for the stand-in backend (the real prosody from Debian, loopback only).
-- start.sh runs it in the foreground as the current user with STUB_PROSODY_DATA (its data dir
-- under a temp folder) and STUB_PROSODY_HTTP (its BOSH port) set; the backend passes the app's
-- /xmpp requests to http://127.0.0.1:<port>/http-bind and registers chat accounts with prosodyctl.
run_as_root = true
data_path = ENV_STUB_PROSODY_DATA or "/tmp/stub-prosody"
pidfile = (ENV_STUB_PROSODY_DATA or "/tmp/stub-prosody") .. "/prosody.pid"
certificates = ENV_STUB_PROSODY_DATA or "/tmp/stub-prosody"
log = { info = "*console" }

interfaces = { "127.0.0.1" }
local_interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { }
s2s_ports = { }
http_interfaces = { "127.0.0.1" }
http_ports = { tonumber(ENV_STUB_PROSODY_HTTP or "5280") }
https_ports = { }

modules_enabled = { "roster"; "saslauth"; "disco"; "ping"; "time"; "version"; "bosh" }
modules_disabled = { "s2s"; "tls" }

authentication = "internal_plain"
storage = "internal"
allow_registration = false
-- Plain SASL over plain HTTP is fine here: everything stays on loopback.
allow_unencrypted_plain_auth = true
c2s_require_encryption = false
consider_bosh_secure = true
-- The app asks for wait=50; short holds keep each poll inside its HTTP read timeout.
bosh_max_wait = 8
bosh_max_inactivity = 60

VirtualHost "localhost"

Component "conference.localhost" "muc"
    restrict_room_creation = false
    muc_room_locking = false
    muc_room_default_public = true
    muc_room_default_persistent = true
    muc_room_default_history_length = 40
    max_history_messages = 40
