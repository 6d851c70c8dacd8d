package co.bridador.streams;

public final class R {
	public static final class drawable {
		public static int ic_launcher = 0x7f06006d;
		public static int ic_launcher_foreground = 0x7f06006e;
		public static int ic_stat_alert = 0x7f06006f;
		private drawable() {}
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0b0000;
		public static int ic_launcher_round = 0x7f0b0001;
		private mipmap() {}
	}

	public static final class color {
		public static int signal_red = 0x7f04001e;
		public static int ink = 0x7f040017;
		public static int panel = 0x7f04001b;
		public static int ic_launcher_background = 0x7f040016;
		private color() {}
	}

	public static final class string {
		public static int app_name = 0x7f0e0001;
		public static int google_api_key = 0x7f0e006b;
		public static int google_app_id = 0x7f0e006c;
		public static int gcm_defaultSenderId = 0x7f0e006a;
		public static int google_storage_bucket = 0x7f0e006e;
		public static int project_id = 0x7f0e00c4;
		public static int google_crash_reporting_api_key = 0x7f0e006d;
		private string() {}
	}

	public static final class xml {
		public static int file_paths = 0x7f110000;
		private xml() {}
	}

	public static final class style {
		public static int Theme_SleeplessStreams = 0x7f0f002e;
		private style() {}
	}

	private R() {}
}
