package kotlintest.hawk.com.shadowlib;

public final class R
{
  public static final class raw
  {

    public static final int config;
    public static final int ipmask;

    static {
      config = 2131099648;
      ipmask = 2131099649;
    }
  }

  public static final class string
  {

    public static final int app_name = 2131165217;
    public static final int vpn_connected_status;
    public static final int vpn_disconnected_status;

    static {
      vpn_connected_status = 2131165293;
      vpn_disconnected_status = 2131165294;
    }
  }
}
