/*
 * Static routines each open the nested default connection through jdbc:default:connection, run one
 * or more statements against the job_def, job_dep, job_state, job_log, holiday, batch_date and
 * stream tables, and close it. Queries hand their open result set back through slot 0 of a
 * one-element ResultSet array, the pattern Java stored procedures use to return dynamic result
 * sets. Methods that change data call commit once, after all their statements, so the statements
 * inside one call take effect together. Several flows span calls: setHol stages holiday rows and
 * commitHol makes them current, setState replaces the single active job_state row of a job, and
 * updateStreamCounter can realign the identity column that supplies stream ids.
 */
package com.valsaza.sypbatch.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class Procs
{
  private static SimpleDateFormat tm_fmtr =
                                  new SimpleDateFormat( "HH:mm" );
  
  public static void selectJobs( 
    ResultSet[] result 
  ) throws SQLException
  {
    // Reads every job_def row with no filter or ordering. time_limit comes back under the column
    // label limit, so callers that read columns by name must use that label.
    String sql = 
      "SELECT d.name, "+
      "d.stream_id, "+
      "d.description, "+
      "d.machine, "+
      "d.command, "+
      "d.day_sun, "+
      "d.day_mon, "+
      "d.day_tue, "+
      "d.day_wed, "+
      "d.day_thu, "+
      "d.day_fri, "+
      "d.day_sat, "+
      "d.start_time, "+
      "d.max_delay, "+
      "d.time_limit limit, "+
      "d.on_demand, "+
      "d.hol_name, "+
      "d.email_addr, "+
      "d.gui_class, "+
      "d.cli_class, "+    
      "d.created "+
      "FROM job_def d";

    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    PreparedStatement stmt = conn.prepareStatement( sql );

    result[0] = stmt.executeQuery();

    conn.close();
  }

  public static void insertJob( 
    String   name,
    int      stream_id,
    String   desc,
    String   machine,
    String   command,
    int      day_sun,
    int      day_mon,
    int      day_tue,
    int      day_wed,
    int      day_thu,
    int      day_fri,
    int      day_sat,
    String   start_time,
    int      max_delay,
    int      time_limit,
    int      on_demand,
    String   hol_name,
    String   email_addr,
    String   gui_class,
    String   cli_class,
    Timestamp created,
    ResultSet[] result
  ) throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
    
    // Deleting any row with the same name first makes this call a replace: a second insert for an
    // existing name overwrites that row instead of adding a duplicate, and the delete and insert
    // share the single commit at the end.
    String sql = 
      "DELETE FROM job_def WHERE name = ?";
    PreparedStatement stmt = conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.execute();

    // The INSERT has no column list, so parameters 1 to 21 must follow job_def's physical column
    // order; adding or reordering a column in the table changes what each position means.
    sql = "INSERT INTO job_def VALUES ( "+
             "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "+
             "?, ?, ?, ?, ?, ?, ?, ?, ?, ? )";
              
    stmt = conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setInt( 2, stream_id );
    stmt.setString( 3, desc );
    stmt.setString( 4, machine );
    stmt.setString( 5, command );
    stmt.setInt( 6, day_sun );
    stmt.setInt( 7, day_mon );
    stmt.setInt( 8, day_tue );
    stmt.setInt( 9, day_wed );
    stmt.setInt( 10, day_thu );
    stmt.setInt( 11, day_fri );
    stmt.setInt( 12, day_sat );
    stmt.setString( 13, start_time );
    stmt.setInt( 14, max_delay );
    stmt.setInt( 15, time_limit );
    stmt.setInt( 16, on_demand );
    stmt.setString( 17, hol_name );
    stmt.setString( 18, email_addr );
    stmt.setString( 19, gui_class );
    stmt.setString( 20, cli_class );
    stmt.setTimestamp( 21, created );

    stmt.execute();
    
    // The row's created value is read back by name and returned through result[0], so the caller
    // sees what was actually stored.
    sql = "SELECT created from job_def where name = ?";
    stmt = conn.prepareStatement( sql );
    stmt.setString( 1, name );
    result[0] = stmt.executeQuery();
               
    conn.commit();
    conn.close();
  }

  public static void deleteJob( String name ) 
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    String sql = 
      "DELETE FROM job_def WHERE NAME = ?";
      
    PreparedStatement stmt =
      conn.prepareStatement( sql );
    stmt.setString( 1, name );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  /**
   * Rewrites every column of the row named old_name, including the name itself, so one call both
   * edits and renames a job. If no row has old_name, the update changes nothing, and the read-back
   * returns a row only if one already carries the new name.
   */
  public static void updateJob( 
    String   old_name,
    String   name,
    int      stream_id,
    String   desc,
    String   machine,
    String   command,
    int      day_sun,
    int      day_mon,
    int      day_tue,
    int      day_wed,
    int      day_thu,
    int      day_fri,
    int      day_sat,
    String   start_time,
    int      max_delay,
    int      time_limit,
    int      on_demand,
    String   hol_name,
    String   email_addr,
    String   gui_class,
    String   cli_class,
    Timestamp created,
    ResultSet[] result
  ) throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
    
    String sql = 
      "UPDATE job_def SET "+
        "name=?, "+
        "stream_id=?, "+
        "description=?, "+
        "machine=?, "+
        "command=?, "+
        "day_sun=?, "+
        "day_mon=?, "+
        "day_tue=?, "+
        "day_wed=?, "+
        "day_thu=?, "+
        "day_fri=?, "+
        "day_sat=?, "+
        "start_time=?, "+
        "max_delay=?, "+
        "time_limit=?, "+
        "on_demand=?, "+
        "hol_name=?, "+
        "email_addr=?, "+
        "gui_class=?, "+
        "cli_class=?, "+
        "created=? "+
          " where name=?";
      
    PreparedStatement stmt =
      conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setInt( 2, stream_id );
    stmt.setString( 3, desc );
    stmt.setString( 4, machine );
    stmt.setString( 5, command );
    stmt.setInt( 6, day_sun );
    stmt.setInt( 7, day_mon );
    stmt.setInt( 8, day_tue );
    stmt.setInt( 9, day_wed );
    stmt.setInt( 10, day_thu );
    stmt.setInt( 11, day_fri );
    stmt.setInt( 12, day_sat );
    stmt.setString( 13, start_time );
    stmt.setInt( 14, max_delay );
    stmt.setInt( 15, time_limit );
    stmt.setInt( 16, on_demand );
    stmt.setString( 17, hol_name );
    stmt.setString( 18, email_addr );
    stmt.setString( 19, gui_class );
    stmt.setString( 20, cli_class );
    stmt.setTimestamp( 21, created );
    // Parameter 22 binds old_name to the WHERE clause while parameter 1 sets the new name; with
    // old_name A and name B, row A becomes row B.
    stmt.setString( 22, old_name );

    stmt.execute();
    
    // The read-back uses the new name, because after a rename no row carries old_name any more.
    sql = "SELECT created from job_def where name = ?";
    stmt = conn.prepareStatement( sql );
    stmt.setString( 1, name );
    result[0] = stmt.executeQuery();
               
    conn.commit();
    conn.close();
  }

  
  /**
   * Adds one dependency row with values in the order name, parent_name, execute, created. Unlike
   * insertJob, nothing here removes an existing identical row first.
   */
  public static void insertDep( 
    String name, 
    String parent_name,
    String execute,
    Timestamp created
  ) 
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    String sql = "INSERT INTO job_dep VALUES ( "+
                   "?, "+
                   "?, "+
                   "?, " +
                   "? "+
                 ")";

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setString( 2, parent_name );
    stmt.setString( 3, execute );
    stmt.setTimestamp( 4, created );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  /**
   * Repoints every dependency whose parent_name equals old_parent_name, across all child jobs, so
   * dependencies can follow a job that updateJob has renamed.
   */
  public static void updateDep( 
    String old_parent_name,
    String parent_name
  ) throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    String sql = 
      "UPDATE job_dep SET "+
        "parent_name=? "+
      "WHERE parent_name=?";

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, parent_name );
    stmt.setString( 2, old_parent_name );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }
  
  /**
   * Matches on name only, so it removes the rows where the job is the child; rows that list it as
   * parent_name stay in place.
   */
  public static void deleteDep( 
    String name 
  ) 
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    String sql = 
      "DELETE FROM job_dep "+
      "WHERE name=?";

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );
      
    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  /**
   * Returns all columns of every dependency row for the named child job, in no set order.
   */
  public static void selectDep( 
    String name,
    ResultSet[] result 
  ) throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    String sql = 
      "SELECT * FROM job_dep WHERE name=?";

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );

    result[0] = stmt.executeQuery();

    conn.close();
  }

  public static void selectStates( 
    ResultSet[] result 
  ) throws SQLException
  {
    // Yields one row per active job_state row whose job still exists in job_def. The two derived
    // tables take, per job, the newest created among RUNN rows and among SUCC or FAIL rows. The
    // outer joins keep jobs that have no such rows, and the CASE replaces their null with a fixed
    // placeholder timestamp, so last_beg and last_end are never null.
    String sql = 
      //
      // last_beg finds last starting time
      // last_end finds last ended time
      //            
      "select "+
        "s.name, "+
        " s.state, "+
        " s.created, "+
        " case when last_beg.created is null then "+
        "   timestamp( '1970-01-01', '00.00.01' ) "+
        " else "+
        "    last_beg.created " +
        " end last_beg, "+
        " case when last_end.created is null then "+
        "   timestamp( '1970-01-01', '00.00.01' ) "+
        " else "+
        "   last_end.created " +
        " end last_end "+
        
        " from "+
        " job_state s left outer join "+
        "(select name,max(created) created from job_state "+
        " where state='RUNN' group by name) last_beg "+
        "on ( s.name = last_beg.name ) "+
        
        "left outer join "+
        "(select name,max(created) created from job_state "+
        " where state in ('SUCC','FAIL') group by name) last_end "+
        "on ( s.name = last_end.name ) "+
        
        "where s.active = 1 "+
        "and s.name in (select name from job_def)";

    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    PreparedStatement stmt = 
      conn.prepareStatement( sql );

    result[0] = stmt.executeQuery();

    conn.close();
  }

  /**
   * Moves a job to new_state by retiring its active row and appending a new one. It then purges
   * old history for the job and returns the job's latest start and end times.
   */
  public static void setState( 
    String name,
    String new_state, 
    Timestamp updated,
    ResultSet[] result 
  ) throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    // Setting active = 0 on the current row before inserting keeps a single active row per job,
    // provided every state change goes through here; selectStates and the final query below depend
    // on that.
    String sql = 
      "UPDATE job_state SET active = 0, "+
      "updated = ? "+
      "WHERE name = ? AND active = 1";

    PreparedStatement stmt =
      conn.prepareStatement( sql );
    stmt.setTimestamp( 1, updated );
    stmt.setString( 2, name );

    stmt.execute();

    // The state DELE only retires the active row. With no replacement row, the job drops out of
    // selectStates and the final query returns no row.
    if ( !new_state.equals( "DELE" ) )
    {
      // Positional insert: name, the literal 1 for active, the state, then updated twice, so the
      // new row's created and updated times are equal.
      sql = "INSERT INTO job_state VALUES( "+
            "?, 1, ?, "+
               "?, "+
               "? "+
             ")";

      stmt = conn.prepareStatement( sql );
      stmt.setString( 1, name );
      stmt.setString( 2, new_state );
      stmt.setTimestamp( 3, updated );
      stmt.setTimestamp( 4, updated );

      stmt.execute();
    }
    
    //
    // Housekeeping
    //
    sql = "DELETE FROM job_state WHERE name = ? "+
          "AND created < {fn TIMESTAMPADD( SQL_TSI_DAY, -30, CURRENT_TIMESTAMP)} ";

    // Removes this job's state rows created more than 30 days before the database's current time,
    // whether active or not. A new row stamped with an updated value older than that is removed
    // right after it is inserted.
    stmt = conn.prepareStatement( sql );
    stmt.setString( 1, name );

    stmt.execute();    

    //
    // last_beg finds last starting time
    // last_end finds last ended time
    //
    sql = 
      "SELECT "+
      "case when last_beg.created is null then  "+
      " timestamp( '1970-01-01', '00.00.01' ) "+
      "else  "+
      " last_beg.created "+
      "end last_beg, "+
      
      "case when last_end.created is null then  "+
      " timestamp( '1970-01-01', '00.00.01' ) "+
      "else  "+
      " last_end.created "+
      "end last_end "+
       
      "from job_state s left outer join "+
      "(select name,max(created) created from job_state "+
         "where name=? and state='RUNN' group by name) last_beg "+
         "on ( s.name = last_beg.name ) "+
         
      "left outer join  "+
      "(select name,max(created) created from job_state "+
         "where name=? and state in ('SUCC','FAIL') group by name) last_end "+
          "on ( s.name = last_end.name ) "+
          
      "where s.active = 1 "+
      "and s.name = ?" ;
    
    // The same name fills all three markers: both derived tables and the outer filter. The result
    // has one row per active row of the job, with the placeholder timestamp where the job has
    // never started or never finished.
    stmt = conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setString( 2, name );
    stmt.setString( 3, name );
    
    result[0] = stmt.executeQuery();
    
    conn.commit();
    conn.close();
  }

  /**
   * Lists the job's runs newest first. Each RUNN row is paired with every SUCC or FAIL row at or
   * after it and before the next RUNN, and each pair carries its duration in whole seconds and the
   * result from the job_log row written with the same state and time.
   */
  public static void selectRuns( 
    String name,
    ResultSet[] result 
  ) throws SQLException
  {
    //
    // Find the start time as the beginning of the run
    // Find corresponding end time as expected.
    // However, for late-finishing jobs, there will not be
    // an end_row, so use the min later of beginning of run,
    // to last created end state that follows run
    //
    String sql = 
      "select start_row.created job_start, "+ 
         "end_row.created job_finish, "+
         "end_row.state, "+
         
        "{fn TIMESTAMPDIFF( SQL_TSI_SECOND, start_row.created, "+
       "end_row.created ) } duration, l.result "+
       
      //
      // creations of RUNN states
      //
      "from ( select state, created from job_state "+
        "where name = ? and state = 'RUNN' ) start_row, "+
        
      "(select state, created from job_state "+ 
        "where name =? and state in ( 'SUCC','FAIL' )) end_row, "+
            
            "job_log l "+
      "where ( end_row.created > start_row.created or end_row.created = start_row.created ) "+
         "and end_row.created < "+
        "(select case when min(created) is null "+
     "then timestamp( '9999-12-31', '00.00.01' ) else min(created) "+
     "end from job_state "+
       "where name =? and state='RUNN' "+
         "and created > start_row.created) "+
         
      "and l.name = ? "+
         "and l.state = end_row.state "+
         "and l.updated = end_row.created "+
      "order by start_row.created desc";
      
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    // Markers one to four all take the job name. Example: RUNN at 10:00, SUCC at 10:05, RUNN at
    // 11:00, FAIL at 11:02 gives (11:00, 11:02, FAIL, 120) and then (10:00, 10:05, SUCC, 300). For
    // the newest start the subquery finds no later RUNN and substitutes a far-future timestamp, so
    // every later end counts. All joins are inner, so a run with no end before the next start, or
    // with no matching job_log row, yields no row.
    stmt.setString( 1, name );
    stmt.setString( 2, name );
    stmt.setString( 3, name );
    stmt.setString( 4, name );

    result[0] = stmt.executeQuery();

    conn.close();
  }

  public static void selectHols( 
    ResultSet[] result 
  ) throws SQLException
  {
    // Keeps only rows whose created equals the newest created for the same name, so each calendar
    // shows just its latest committed set. A calendar holding only staged rows shows those,
    // because the placeholder is then its maximum. Names are right-trimmed, and rows are sorted by
    // name and then day.
    String sql = 
      "select rtrim( name ) name, day, created "+
      "from holiday h1 where h1.created = "+
      "(select max(created) from holiday h2 "+
      "where h2.name = h1.name) "+
      "order by name, day";

    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    PreparedStatement stmt = 
      conn.prepareStatement( sql );

    result[0] = stmt.executeQuery();

    conn.close();
  }

  /**
   * Removes every row of the named calendar, staged and committed alike.
   */
  public static void deleteHol( String name ) 
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
      
    String sql = "delete from holiday where name = ?";

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  /**
   * Stages one day of a calendar with the placeholder created time, which commitHol later replaces
   * with a real timestamp.
   */
  public static void setHol( String name, String day )
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

      String sql = "insert into holiday values ( "+
                   "?, "+
                   "?, "+
                   "timestamp( '1970-01-01', '00.00.01' ) )";

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );
    // day must have at least eight characters laid out as yyyyMMdd. Characters 0-3, 4-5 and 6-7
    // are joined with hyphens into yyyy-MM-dd, and a shorter string throws
    // StringIndexOutOfBoundsException before anything is written.
    stmt.setString( 2, day.substring( 0, 4 )+"-"+day.substring( 4, 6 )+"-"+day.substring( 6, 8 ) );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  public static void commitHol( String name, Timestamp updated )
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
      
    // The update must run before the delete. Staged rows carry the placeholder time, which is
    // older than updated, so deleting first would discard them together with the old set.
    String sql = "update holiday set created = ? "+
          " where name = ? and created = timestamp( '1970-01-01', '00.00.01' )";
          
    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setTimestamp( 1, updated );
    stmt.setString( 2, name );
      
    stmt.execute();
    
    // After stamping, every row for the name with created older than updated belongs to the
    // previous set and is removed. This leaves the days staged since the last commit, plus any row
    // stamped at an equal or later time.
    sql = "delete from holiday where name = ? "+
          "and created < "+
                  "?";

    stmt = conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setTimestamp( 2, updated );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  public static void selectBatchDates( 
    ResultSet[] result 
  ) throws SQLException
  {
    // Returns every batch_date row with its name right-trimmed, sorted by name.
    String sql = 
      "select rtrim( name ) name, curr_date, memo, updated "+
      "from batch_date order by name";

    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    PreparedStatement stmt = 
      conn.prepareStatement( sql );

    result[0] = stmt.executeQuery();

    conn.close();
  }

  public static void deleteBatchDate( String name ) 
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
      
    // Removes every batch_date row carrying this name.
    String sql = "delete from batch_date where name = ?";

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  public static void insertBatchDate( 
    String name, 
    String curr_date,
    String memo,
    Timestamp updated )
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

      String sql = "insert into batch_date values ( "+
                   "?, "+
                   
                   "?, "+
                   
                   "?, "+
                   "? )";

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );
    // curr_date is reshaped from yyyyMMdd to yyyy-MM-dd as in setHol and needs at least eight
    // characters. Values go in positional order: name, curr_date, memo, updated.
    stmt.setString( 2, curr_date.substring( 0, 4 )+
                   "-"+curr_date.substring( 4, 6 )+
                   "-"+curr_date.substring( 6, 8 ) );
    stmt.setString( 3, memo );
    stmt.setTimestamp( 4, updated );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  public static void updateBatchDate( 
    String old_name, 
    String name, 
    String curr_date,
    String memo,
    Timestamp updated )
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
      
    String sql = "update batch_date set name = ?, "+
          "curr_date =?, "+
          "memo =?, "+
          "updated = ? "+
          "where name = ?";                         

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setString( 2, curr_date.substring( 0, 4 )+
          "-"+curr_date.substring( 4, 6 )+
          "-"+curr_date.substring( 6, 8 ) );
    stmt.setString( 3, memo );
    stmt.setTimestamp( 4, updated );
    // old_name selects the row and name replaces it, so this call also renames; every row with
    // old_name is changed.
    stmt.setString( 5, old_name );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  public static void rollBatchDate( 
    String name, 
    Timestamp updated )
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
      
    // Advances curr_date by one day inside the database. TIMESTAMPADD works on a timestamp and
    // DATE() turns the result back into a date, so the last day of a month rolls over to the first
    // day of the next. An unknown name updates nothing.
    String sql = "update batch_date set curr_date = DATE( "+
          "{fn TIMESTAMPADD( SQL_TSI_DAY, 1, curr_date )} ), updated = ? "+
          "where name =?";                         

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setTimestamp( 1, updated );
    stmt.setString( 2, name );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }
    
  public static void setLog( 
    String name, String state, Timestamp updated, 
    int result, String log_text, String log_name, 
    String log_class )
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    //
    // Housekeeping.
    //
    String sql = 
      "delete from job_log where updated < "+
      "{fn TIMESTAMPADD( SQL_TSI_DAY, -30, CURRENT_TIMESTAMP)} "+
      "and name=?";
      
    // Purges this job's log rows whose updated is more than 30 days before the database's current
    // time, before the new row is added.
    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );
    
    stmt.execute();
              
    sql = "insert into job_log values ( "+
          "?, ?, "+
          "?, "+
          "?, ?, ?, "+
  			"? )";

    // Positional insert in the order name, state, updated, result, log_name, log_text, log_class.
    // log_name is bound to position 5 and log_text to position 6, the reverse of their order in
    // the parameter list.
    stmt = conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setString( 2, state );
    stmt.setTimestamp( 3, updated );
    stmt.setInt( 4, result );
    stmt.setString( 5, log_name );
    stmt.setString( 6, log_text );
    stmt.setString( 7, log_class );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  public static void getLog( 
    String name, String state, Timestamp updated, 
    String column,
    ResultSet[] result
  ) throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    // A column name cannot be a bind marker, so it is spliced into the SQL text, and only after
    // logColumn has matched it to a real job_log column; the value comes back under the label log.
    // name, state and updated select the row that setLog wrote with the same three values.
    String sql = 
      "select "+logColumn( conn, column )+" log from job_log where "+
          "name=? and state=? and "+
           "updated=?";

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setString( 2, state );
    stmt.setTimestamp( 3, updated );
      
    result[0] = stmt.executeQuery();

    conn.close();
  }

  private static String logColumn( Connection conn, String column )
  throws SQLException
  {
    // Walks the catalog's column list for JOB_LOG and returns the catalog's own spelling of the
    // first name equal to column, ignoring case and surrounding spaces. For example, " log_text "
    // returns LOG_TEXT if the catalog stores names in upper case.
    ResultSet cols =
      conn.getMetaData().getColumns( null, null, "JOB_LOG", null );
    try
    {
      while ( cols.next() )
      {
        String col = cols.getString( "COLUMN_NAME" );
        if ( col.equalsIgnoreCase( column.trim() ) )
          return col;
      }
    }
    finally
    {
      // Closes the metadata result set on both the early return and the fall-through path.
      cols.close();
    }
    // Reached only when no column matched, so any unknown name stops getLog before its query is
    // built.
    throw new SQLException( "Unknown column in job_log: " + column );
  }
               
  public static void selectStreams( 
    ResultSet[] result 
  ) throws SQLException
  {
    // Returns every stream row with its name right-trimmed, sorted by that name.
    String sql =
      "select id, rtrim( s.name ) name, parent_id, updated "+
      "from stream s "+
      "order by name";

    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    PreparedStatement stmt = 
      conn.prepareStatement( sql );

    result[0] = stmt.executeQuery();

    conn.close();
  }
  
  public static void deleteStream( int id ) 
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
      
    // The int id is concatenated into the statement text rather than bound; an id with no row
    // deletes nothing.
    String sql = "delete from stream where id = "+id;

    PreparedStatement stmt = 
      conn.prepareStatement( sql );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }

  public static void insertStream( 
    int id,
    String name,
    int parentId,
    Timestamp updated,
    ResultSet[] result
  ) throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection( "jdbc:default:connection") ;
    
    // An id of 0 writes the keyword DEFAULT, so the identity column assigns the next value; any
    // other id is written literally. With id 0 the text reads values ( DEFAULT , ?, ?, ? ), and
    // with id 7 it reads values ( 7, ?, ?, ? ).
    String sql = "insert into stream "+
                   "values ( "+
                   (id==0?" DEFAULT ":id)+", "+
                   "?, "+
                   "?, "+
                   "? )";

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setInt( 2, parentId );
    stmt.setTimestamp( 3, updated );

    stmt.execute();
    
    // The assigned id is recovered by selecting on name, parent_id and updated. If another row
    // shares all three values, the result holds several ids.
    sql = "select id from stream s where "+
          "s.name=? and s.parent_id=?"+
          " and updated=?"; 
          
    stmt = conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setInt( 2, parentId );
    stmt.setTimestamp( 3, updated );
    result[0] = stmt.executeQuery();
           
    conn.commit();
    conn.close();
  }

  public static void getMaxStreamId( 
    ResultSet[] result 
  ) throws SQLException
  {
    // Returns one row with the largest id, which is SQL NULL when the stream table is empty.
    String sql = "select max(id) id from stream";

    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    
    result[0] = stmt.executeQuery();

    conn.close();
  }

  public static void updateStreamCounter( int id ) 
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
      
    // Restarts the identity generator for stream.ID, so given 13 the next insertStream call with
    // id 0 receives 13. Together with getMaxStreamId, this can move the counter past ids that were
    // inserted explicitly. DDL text takes no bind markers, so the int is concatenated.
    String sql = "ALTER TABLE stream "+
                 "ALTER COLUMN ID RESTART WITH "+id;

    PreparedStatement stmt = 
      conn.prepareStatement( sql );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }
  
  public static void updateStream( 
    int id,
    String name,
    int parentId, 
    Timestamp updated
  ) 
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
      
    // Rewrites the name, parent and updated values of the row with the given id; the id itself is
    // never changed here.
    String sql = 
      "update stream set name = ?, "+
      "parent_id = ?, "+
      "updated = ? "+
      "where id = ?";                         

    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.setString( 1, name );
    stmt.setInt( 2, parentId );
    stmt.setTimestamp( 3, updated );
    stmt.setInt( 4, id );

    stmt.execute();
    
    conn.commit();
    conn.close();
  }
  
  public static void deleteAll()
  throws SQLException
  {
    Connection conn = 
      DriverManager.getConnection("jdbc:default:connection");
      
    // Empties the six tables in the order state, dependencies, definitions, holidays, logs,
    // streams. The single commit after the last delete makes the whole reset take effect as one
    // unit.
    String sql = "DELETE FROM job_state";
    PreparedStatement stmt = 
      conn.prepareStatement( sql );
    stmt.execute();
    
    sql = "DELETE FROM job_dep";
    stmt = 
      conn.prepareStatement( sql );
    stmt.execute();
    
    sql = "DELETE FROM job_def";
    stmt = 
      conn.prepareStatement( sql );
    stmt.execute();
    
    sql = "DELETE FROM holiday";
    stmt = 
      conn.prepareStatement( sql );
    stmt.execute();
    
    sql = "DELETE FROM job_log";
    stmt = 
      conn.prepareStatement( sql );
    stmt.execute();
    
    sql = "DELETE FROM stream";
    stmt = 
      conn.prepareStatement( sql );
    stmt.execute();
    
    conn.commit();
    conn.close();
  }
}
