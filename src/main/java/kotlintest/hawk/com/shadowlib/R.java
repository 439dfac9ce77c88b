package kotlintest.hawk.com.shadowlib;

public final class R
{
  public static final class raw
  {

    public static final int config = 2131099648;
    public static final int ipmask = 2131099649;
  }

  public static final class string
  {

    public static final int app_name = 2131165217;
    public static final int vpn_connected_status = 2131165293;
    public static final int vpn_disconnected_status = 2131165294;
  }
}
