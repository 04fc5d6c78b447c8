package e.b.a.k.cache;

/**
 * Functional description: Config Provider
 */
class ConfigProvider {

  /**
   * Configuration interface
   */
  interface Config {

    /**
     * Maximum number of files
     *
     * <p>The default is {@code 2000}</p>
     */
    int getMaxFiles();

    /**
     * Number of files in each batch
     *
     * <p>The default is {@code 500}</p>
     */
    int getBatchSize();

    /**
     * The prefix of the data file in the storage directory
     *
     * <p>The default is {@code analytics_}</p>
     */
    String getFilePrefix();
  }

  /**
   * Fixed values: deleteExpired removes 500 files once 2000 are present, and every directory
   * lookup uses the "analytics_" prefix.
   */
  private Config config = new Config() {
    @Override public int getMaxFiles() {
      return 2000;
    }

    @Override public int getBatchSize() {
      return 500;
    }

    @Override public String getFilePrefix() {
      return "analytics_";
    }
  };

  synchronized Config getConfig() {
    return config;
  }
}
